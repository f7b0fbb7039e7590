// Stands in for the registration and account requests of the app's chat server (RegisterHandler,
// SettingsHandler, MessageSender), which can't be had:
//   solnora:iq:verifycode (before login) mobile, device: makes a 6-digit code and "sends" it: there
//     is no phone network, so it is printed and kept (lastCode(mobile); linked, also the record
//     kind "sms" of HttpServers, GET /admin/sms), 10 minutes, once.
//   solnora:iq:verify (before login) mobile, verifycode: the user of the number (made at the first
//     use) gets a new sid, answered as base64("s=<sid>&t=<time>"); the sid then logs in (SASL PLAIN
//     with the sid). A wrong code: error 406.
//   solnora:iq:sid (the user's sid), solnora:iq:secret (signature secret and sys sid),
//   solnora:iq:secretkey (the user's key), solnora:iq:mcode (the media code, handed to the HTTP
//     media stand-in, HttpServers.acceptMcode): made once per user and kept.
//   solnora:iq:pubinfo get/set (phone/email public, searchable; "1" until set), solnora:iq:push
//     (device token: a message kept offline is pushed, PushServer.push, as the app's PushInfo JSON),
//   solnora:iq:feature (features kept; linked, also the record kind "feature"), solnora:iq:uploadcode (a code per request with a share count).
package com.solnora.standin;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

final class ChatServerAccount {

    private final ChatServer server;
    private final SecureRandom random = new SecureRandom();
    /** normalized mobile -> String[] {code, time} */
    private final Map codes = new HashMap();
    /** user -> String[] {secret, sys sid, secret key, mcode} */
    private final Map secrets = new HashMap();
    /** user -> String[] {ismobilepub, isemailpub, issearchable} */
    private final Map pubInfo = new HashMap();
    /** user -> String[] {enable, device token, app id} */
    private final Map pushTokens = new HashMap();
    /** user -> String[] {features, app id} */
    private final Map features = new HashMap();
    /** upload code -> String[] {user, share count} */
    private final Map uploadCodes = new HashMap();
    private HttpServers http;
    private PushServer push;

    ChatServerAccount(ChatServer server) {
        this.server = server;
        server.addIqHandler("solnora:iq:verifycode", new ChatServer.IqHandler() {
            public String answer(String user, ChatServer.Node iq) {
                return verifyCode(iq.child(null));
            }
        }, true);
        server.addIqHandler("solnora:iq:verify", new ChatServer.IqHandler() {
            public String answer(String user, ChatServer.Node iq) {
                return verify(iq.child(null));
            }
        }, true);
        ChatServer.IqHandler keys = new ChatServer.IqHandler() {
            public String answer(String user, ChatServer.Node iq) {
                return keys(user, iq.child(null));
            }
        };
        server.addIqHandler("solnora:iq:sid", keys);
        server.addIqHandler("solnora:iq:secret", keys);
        server.addIqHandler("solnora:iq:secretkey", keys);
        server.addIqHandler("solnora:iq:mcode", keys);
        server.addIqHandler("solnora:iq:pubinfo", new ChatServer.IqHandler() {
            public String answer(String user, ChatServer.Node iq) {
                return pubInfo(user, iq);
            }
        });
        server.addIqHandler("solnora:iq:push", new ChatServer.IqHandler() {
            public String answer(String user, ChatServer.Node iq) {
                ChatServer.Node query = iq.child(null);
                String[] entry = {query.childText("enable"), query.childText("devicetoken"), query.childText("appid")};
                synchronized (ChatServerAccount.this) {
                    pushTokens.put(user, entry);
                }
                return "<push xmlns=\"solnora:iq:push\"><enable>" + ChatServer.escape(String.valueOf(entry[0]))
                        + "</enable></push>";
            }
        });
        server.addIqHandler("solnora:iq:feature", new ChatServer.IqHandler() {
            public String answer(String user, ChatServer.Node iq) {
                ChatServer.Node query = iq.child(null);
                HttpServers records;
                synchronized (ChatServerAccount.this) {
                    features.put(user, new String[] {query.childText("features"), query.childText("appid")});
                    records = http;
                }
                if (records != null) {
                    records.record("feature", user + " " + query.childText("features") + " app " + query.childText("appid"));
                }
                return "<feature xmlns=\"solnora:iq:feature\"/>";
            }
        });
        server.addIqHandler("solnora:iq:uploadcode", new ChatServer.IqHandler() {
            public String answer(String user, ChatServer.Node iq) {
                String count = iq.child(null).childText("sharecount");
                if (count == null || !count.matches("[0-9]+")) {
                    return ChatServer.error("400", "modify", "bad-request");
                }
                String code = token(8);
                synchronized (ChatServerAccount.this) {
                    uploadCodes.put(code, new String[] {user, count});
                }
                return "<uploadcode xmlns=\"solnora:iq:uploadcode\"><code>" + code + "</code></uploadcode>";
            }
        });
    }

    synchronized void link(HttpServers http, PushServer push) {
        this.http = http;
        this.push = push;
        for (java.util.Iterator it = secrets.values().iterator(); it.hasNext();) {
            http.acceptMcode(((String[]) it.next())[3]);
        }
    }

    /** The verification code last "sent" to a mobile number, or null. */
    public synchronized String lastCode(String mobile) {
        String[] entry = (String[]) codes.get(ChatServer.normalizePhone(mobile));
        return entry == null ? null : entry[0];
    }

    /** The features a user reported, or null. */
    synchronized String features(String user) {
        String[] entry = (String[]) features.get(user);
        return entry == null ? null : entry[0];
    }

    /** The owner of an upload code, or null. */
    synchronized String uploadCodeOwner(String code) {
        String[] entry = (String[]) uploadCodes.get(code);
        return entry == null ? null : entry[0];
    }

    private String verifyCode(ChatServer.Node query) {
        String phone = ChatServer.normalizePhone(query.childText("mobile"));
        if (phone.length() < 5) {
            return ChatServer.error("400", "modify", "bad-request");
        }
        String code = String.valueOf(100000 + random.nextInt(900000));
        synchronized (this) {
            codes.put(phone, new String[] {code, String.valueOf(System.currentTimeMillis())});
        }
        System.out.println("[chat stand-in] SMS to " + phone + ": verification code " + code);
        HttpServers records;
        synchronized (this) {
            records = http;
        }
        if (records != null) {
            records.record("sms", phone + " " + code);
        }
        return "<verifycode xmlns=\"solnora:iq:verifycode\"><mobile>" + ChatServer.escape(query.childText("mobile"))
                + "</mobile></verifycode>";
    }

    private String verify(ChatServer.Node query) {
        String phone = ChatServer.normalizePhone(query.childText("mobile"));
        String code = query.childText("verifycode");
        synchronized (this) {
            String[] entry = (String[]) codes.get(phone);
            if (entry == null || !entry[0].equals(code)
                    || System.currentTimeMillis() - Long.parseLong(entry[1]) > 600000L) {
                return ChatServer.error("406", "modify", "not-acceptable");
            }
            codes.remove(phone);
        }
        String name = server.registerMobile(phone);
        String sid = token(16);
        synchronized (server) {
            server.user(name).sid = sid;
        }
        String encoded;
        try {
            encoded = Base64.getEncoder().encodeToString(("s=" + sid + "&t=" + System.currentTimeMillis()).getBytes("UTF-8"));
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        System.out.println("[chat stand-in] " + phone + " registered as " + name + "@" + ChatServer.DOMAIN);
        server.contacts.registered(name);
        return "<verify xmlns=\"solnora:iq:verify\"><mobile>" + phone + "</mobile><sid>" + encoded + "</sid></verify>";
    }

    private String keys(String user, ChatServer.Node query) {
        String[] entry;
        HttpServers media;
        synchronized (this) {
            entry = (String[]) secrets.get(user);
            if (entry == null) {
                entry = new String[] {token(16), token(8), token(16), token(12)};
                secrets.put(user, entry);
            }
            media = http;
        }
        String ns = query.namespace;
        if ("solnora:iq:sid".equals(ns)) {
            String sid;
            synchronized (server) {
                sid = server.user(user).sid;
            }
            return "<sid xmlns=\"" + ns + "\">" + (sid == null ? "" : sid) + "</sid>";
        } else if ("solnora:iq:secret".equals(ns)) {
            return "<secret xmlns=\"" + ns + "\"><secret1>" + entry[0] + "</secret1><syssid>" + entry[1] + "</syssid></secret>";
        } else if ("solnora:iq:secretkey".equals(ns)) {
            return "<secret xmlns=\"" + ns + "\">" + entry[2] + "</secret>";
        }
        if (media != null) {
            media.acceptMcode(entry[3]);
        }
        return "<x xmlns=\"" + ns + "\"><mcode>" + entry[3] + "</mcode></x>";
    }

    private String pubInfo(String user, ChatServer.Node iq) {
        String[] entry;
        synchronized (this) {
            entry = (String[]) pubInfo.get(user);
            if (entry == null) {
                entry = new String[] {"1", "1", "1"};
                pubInfo.put(user, entry);
            }
            ChatServer.Node item = iq.child(null).child("pubinfo");
            if ("set".equals(iq.attr("type")) && item != null) {
                String[] names = {"ismobilepub", "isemailpub", "issearchable"};
                for (int i = 0; i < names.length; i++) {
                    if (item.attr(names[i]) != null) {
                        entry[i] = item.attr(names[i]);
                    }
                }
            }
        }
        return "<query xmlns=\"solnora:iq:pubinfo\"><pubinfo ismobilepub=\"" + ChatServer.escape(entry[0])
                + "\" isemailpub=\"" + ChatServer.escape(entry[1]) + "\" issearchable=\"" + ChatServer.escape(entry[2])
                + "\"/></query>";
    }

    /** The public-info flags of a user: {ismobilepub, isemailpub, issearchable}. */
    synchronized String[] pubInfo(String user) {
        String[] entry = (String[]) pubInfo.get(user);
        return entry == null ? new String[] {"1", "1", "1"} : entry.clone();
    }

    /**
     * A message kept for a user who is away: pushed (type 3, offline flag 1) when the user enabled
     * push with a device token.
     */
    void storedOffline(String user, String from, ChatServer.Node stanza) {
        String[] entry;
        PushServer pushServer;
        synchronized (this) {
            entry = (String[]) pushTokens.get(user);
            pushServer = push;
        }
        if (entry == null || pushServer == null || !"1".equals(entry[0]) || entry[1] == null
                || !"message".equals(stanza.name)) {
            return;
        }
        String sender = ChatServer.node(from);
        ChatServer.User senderUser = server.user(sender);
        String body = stanza.childText("body");
        try {
            org.json.JSONObject info = new org.json.JSONObject();
            info.put("type", 3);
            info.put("pnum", senderUser != null && senderUser.phone != null ? senderUser.phone : "");
            info.put("hid", sender == null ? "" : sender);
            info.put("rid", user);
            info.put("nick", server.contacts.nickName(sender));
            info.put("vcode", token(4));
            info.put("mid", stanza.attr("id") == null ? "" : stanza.attr("id"));
            info.put("body", body == null ? "" : body);
            info.put("off", "1");
            pushServer.push(entry[1], info.toString());
        } catch (Exception e) {
            System.out.println("[chat stand-in] push to " + user + " failed: " + e);
        }
    }

    private String token(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        return HttpAccount.hex(data);
    }
}
