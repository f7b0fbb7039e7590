// Stands in for the contact requests of the app's chat server (ContactManagerImpl, RosterHandler,
// SearchResultHandler), which can't be had:
//   solnora:iq:contactlist set (name, phone items): the address book is kept; its numbers of
//     registered users come back as recommended friends (a solnora:iq:recommend set pushed to the
//     uploader), and the uploader is recommended to the users whose book has its number (also
//     when a number registers later, see registered).
//   solnora:iq:search:existence get (phone): the jid when the number is registered.
//   solnora:iq:search:contacts get (type 1 exact number, 2 number part or id, 3 e-mail): the
//     searchable users (public info), with number and e-mail only where they are public.
//   solnora:iq:probe get (users a,b): online ones, and the time the others were last seen (-1).
//   vcard-temp: set stores the fields sent into the sender's card with a new version (answered
//     from cn.server.example); get returns the card of the addressed user (JABBERID, the bare
//     id, and VER added), whole whatever version the asker names, as the app saves each card
//     it gets over the one it holds; 404 for no such user.
package com.solnora.standin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class ChatServerContacts {

    private static final String RECOMMEND_NS = "solnora:iq:recommend";

    private final ChatServer server;
    /** user -> List of String[] {name, normalized phone} */
    private final Map books = new HashMap();
    /** user -> Node vCard (without JABBERID and VER) */
    private final Map cards = new HashMap();
    /** user -> Integer version */
    private final Map versions = new HashMap();

    ChatServerContacts(ChatServer server) {
        this.server = server;
        server.addIqHandler("solnora:iq:contactlist", new ChatServer.IqHandler() {
            public String answer(String user, ChatServer.Node iq) {
                return upload(user, iq.child(null));
            }
        });
        server.addIqHandler("solnora:iq:search:existence", new ChatServer.IqHandler() {
            public String answer(String user, ChatServer.Node iq) {
                String phone = iq.child(null).childText("phone");
                ChatServer.User found = server.userByPhone(phone);
                return "<query xmlns=\"solnora:iq:search:existence\"><phone>" + ChatServer.escape(phone == null ? "" : phone)
                        + "</phone>" + (found != null ? "<jid>" + found.bareJid() + "</jid>" : "") + "</query>";
            }
        });
        server.addIqHandler("solnora:iq:search:contacts", new ChatServer.IqHandler() {
            public String answer(String user, ChatServer.Node iq) {
                return search(user, iq.child(null));
            }
        });
        server.addIqHandler("solnora:iq:probe", new ChatServer.IqHandler() {
            public String answer(String user, ChatServer.Node iq) {
                return probe(iq.child(null));
            }
        });
        server.addIqHandler("vcard-temp", new ChatServer.IqHandler() {
            public String answer(String user, ChatServer.Node iq) {
                return vCard(user, iq);
            }
        });
    }

    private String upload(String user, ChatServer.Node query) {
        List book = new ArrayList();
        List items = query.childNodes("item");
        for (int i = 0; i < items.size(); i++) {
            ChatServer.Node item = (ChatServer.Node) items.get(i);
            book.add(new String[] {item.attr("name"), ChatServer.normalizePhone(item.attr("phone"))});
        }
        synchronized (this) {
            books.put(user, book);
        }
        StringBuilder found = new StringBuilder();
        for (int i = 0; i < book.size(); i++) {
            String[] entry = (String[]) book.get(i);
            ChatServer.User other = server.userByPhone(entry[1]);
            if (other != null && !other.name.equals(user) && !inRoster(user, other.bareJid())) {
                found.append(recommendItem(other.name, entry[0]));
            }
        }
        if (found.length() > 0) {
            server.sendToUser(user, recommendation(found.toString()), false);
        }
        registered(user);
        return "<query xmlns=\"solnora:iq:contactlist\"/>";
    }

    /**
     * Recommends the user to the online users whose address book has the user's number.
     */
    void registered(String user) {
        ChatServer.User self = server.user(user);
        if (self == null || self.phone == null) {
            return;
        }
        List owners = new ArrayList();
        synchronized (this) {
            for (java.util.Iterator it = books.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                List book = (List) e.getValue();
                for (int i = 0; i < book.size(); i++) {
                    String[] entry = (String[]) book.get(i);
                    if (self.phone.equals(entry[1]) && !user.equals(e.getKey())) {
                        owners.add(new String[] {(String) e.getKey(), entry[0]});
                    }
                }
            }
        }
        for (int i = 0; i < owners.size(); i++) {
            String[] owner = (String[]) owners.get(i);
            if (!inRoster(owner[0], self.bareJid())) {
                server.sendToUser(owner[0], recommendation(recommendItem(user, owner[1])), false);
            }
        }
    }

    private String recommendation(String items) {
        return "<iq type=\"set\" id=\"" + server.nextId() + "\"><recommend xmlns=\"" + RECOMMEND_NS + "\">" + items
                + "</recommend></iq>";
    }

    private String recommendItem(String name, String bookName) {
        String ct = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
        String display = bookName != null && bookName.length() > 0 ? bookName : nickName(name);
        return "<item jid=\"" + name + "@" + ChatServer.DOMAIN + "\" name=\"" + ChatServer.escape(display)
                + "\" status=\"" + (server.isOnline(name) ? "1" : "0") + "\" ct=\"" + ct + "\"/>";
    }

    private boolean inRoster(String owner, String contact) {
        ChatServer.User user = server.user(owner);
        synchronized (server) {
            return user != null && user.roster.containsKey(contact);
        }
    }

    private String search(String user, ChatServer.Node query) {
        String type = query.childText("type");
        String value = query.childText("value");
        StringBuilder buf = new StringBuilder("<query xmlns=\"solnora:iq:search:contacts\"><items>");
        List users = server.allUsers();
        for (int i = 0; value != null && value.length() > 0 && i < users.size(); i++) {
            ChatServer.User other = (ChatServer.User) users.get(i);
            String[] pub = server.account.pubInfo(other.name);
            if (other.name.equals(user) || "0".equals(pub[2])) {
                continue;
            }
            String email = field(other.name, "EMAIL", "USERID");
            String phone = other.phone == null ? "" : other.phone;
            String digits = value.replaceAll("[^0-9]", "");
            boolean match;
            if ("1".equals(type)) {
                match = phone.length() > 0 && phone.equals(ChatServer.normalizePhone(value));
            } else if ("2".equals(type)) {
                match = other.name.equals(value) || (digits.length() > 0 && phone.indexOf(digits) >= 0);
            } else {
                match = email != null && email.equalsIgnoreCase(value);
            }
            if (match) {
                buf.append("<item><jid>").append(other.bareJid()).append("</jid>");
                if (!"0".equals(pub[0]) && phone.length() > 0) {
                    buf.append("<phone>").append(phone).append("</phone>");
                }
                buf.append("<nickname>").append(ChatServer.escape(nickName(other.name))).append("</nickname>");
                if (!"0".equals(pub[1]) && email != null) {
                    buf.append("<email>").append(ChatServer.escape(email)).append("</email>");
                }
                buf.append("</item>");
            }
        }
        return buf.append("</items></query>").toString();
    }

    private String probe(ChatServer.Node query) {
        String list = query.childText("users");
        StringBuilder online = new StringBuilder();
        StringBuilder offline = new StringBuilder();
        String[] ids = list == null ? new String[0] : list.split(",");
        for (int i = 0; i < ids.length; i++) {
            String id = ids[i].trim();
            if (id.length() == 0) {
                continue;
            }
            if (server.isOnline(id)) {
                online.append(online.length() > 0 ? "," : "").append(ChatServer.escape(id));
            } else {
                ChatServer.User user = server.user(id);
                long seen;
                synchronized (server) {
                    seen = user == null ? 0 : user.lastSeen;
                }
                offline.append("<user id=\"").append(ChatServer.escape(id)).append("\" date=\"")
                        .append(seen > 0 ? ChatServer.stamp(seen) : "-1").append("\"/>");
            }
        }
        return "<probe xmlns=\"solnora:iq:probe\">" + (online.length() > 0 ? "<online>" + online + "</online>" : "")
                + offline + "</probe>";
    }

    private String vCard(String user, ChatServer.Node iq) {
        ChatServer.Node request = iq.child(null);
        String toNode = ChatServer.node(iq.attr("to"));
        if ("set".equals(iq.attr("type"))) {
            if (toNode != null && !toNode.equals(user)) {
                return ChatServer.error("403", "auth", "forbidden");
            }
            ChatServer.Node card = new ChatServer.Node("vCard", "vcard-temp");
            for (int i = 0; i < request.children.size(); i++) {
                Object child = request.children.get(i);
                if (child instanceof ChatServer.Node && !"VER".equals(((ChatServer.Node) child).name)
                        && !"JABBERID".equals(((ChatServer.Node) child).name)) {
                    card.children.add(child);
                }
            }
            int version;
            synchronized (this) {
                // the app sends only the fields it changes: the others are kept
                ChatServer.Node old = (ChatServer.Node) cards.get(user);
                for (int i = 0; old != null && i < old.children.size(); i++) {
                    if (card.child(((ChatServer.Node) old.children.get(i)).name) == null) {
                        card.children.add(old.children.get(i));
                    }
                }
                cards.put(user, card);
                Integer last = (Integer) versions.get(user);
                version = last == null ? 1 : last.intValue() + 1;
                versions.put(user, Integer.valueOf(version));
            }
            // the new version comes from the server's address (ContactManagerImpl takes it only from there)
            iq.attributes.put("to", "cn.server.example");
            return "<vCard xmlns=\"vcard-temp\"><VER>" + version + "</VER></vCard>";
        }
        String target = toNode == null ? user : toNode;
        if (server.user(target) == null) {
            return ChatServer.error("404", "cancel", "item-not-found");
        }
        ChatServer.Node card;
        int version;
        synchronized (this) {
            card = (ChatServer.Node) cards.get(target);
            Integer v = (Integer) versions.get(target);
            version = v == null ? 0 : v.intValue();
        }
        StringBuilder buf = new StringBuilder("<vCard xmlns=\"vcard-temp\"><JABBERID>").append(target)
                .append("</JABBERID><VER>").append(version).append("</VER>");
        if (card != null) {
            for (int i = 0; i < card.children.size(); i++) {
                buf.append(((ChatServer.Node) card.children.get(i)).toXML("vcard-temp"));
            }
        }
        return buf.append("</vCard>").toString();
    }

    /** A field of a user's card (the text of name, or of its child sub), or null. */
    private synchronized String field(String user, String name, String sub) {
        ChatServer.Node card = (ChatServer.Node) cards.get(user);
        ChatServer.Node field = card == null ? null : card.child(name);
        if (field != null && sub != null) {
            field = field.child(sub);
        }
        return field == null ? null : field.text().trim();
    }

    /** The nickname of a user's card, else the user's name. */
    String nickName(String user) {
        String nick = user == null ? null : field(user, "NICKNAME", null);
        return nick != null && nick.length() > 0 ? nick : (user == null ? "" : user);
    }
}
