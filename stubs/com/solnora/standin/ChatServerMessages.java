// Stands in for the message services of the app's chat server (SingleChatManager, GroupChatImpl,
// crash UploadFileHandler), which can't be had:
//   messages to mcm@multimsg.chat.example, file@newmultimedia.chat.example, file@deliver.chat.example
//     and file@deliver.im.example go to each address they carry: <receivers>a;b</receivers>, the
//     jid attribute (";"-separated) of their data element, or XEP-0033 <addresses>. A copy (same
//     id, so receipts match) goes to each user, kept while the user is away; an address of a room
//     posts to the room. A new-media mediaid gets the download url of the media stand-in. The
//     sender gets a "sent" event; no address: error 400.
//   solnora:iq:deliverfile set (receivers, nsp_sid, files): the files are kept per receiver (files())
//     and printed; the answer has a send id and an item (uid, file id) per receiver and file.
package com.solnora.standin;

import java.util.ArrayList;
import java.util.List;

final class ChatServerMessages {

    private static final String[] DOMAINS = {"multimsg.chat.example", "newmultimedia.chat.example",
        "deliver.chat.example", "deliver.im.example"};

    private final ChatServer server;
    /** "receiver name id url" per file delivered */
    private final List files = new ArrayList();

    ChatServerMessages(ChatServer server) {
        this.server = server;
        ChatServer.StanzaHandler handler = new ChatServer.StanzaHandler() {
            public void handle(String user, String fullJid, ChatServer.Node stanza) {
                if ("message".equals(stanza.name)) {
                    message(user, fullJid, stanza);
                }
            }
        };
        for (int i = 0; i < DOMAINS.length; i++) {
            server.addDomainHandler(DOMAINS[i], handler);
        }
        server.addIqHandler("solnora:iq:deliverfile", new ChatServer.IqHandler() {
            public String answer(String user, ChatServer.Node iq) {
                return deliverFile(user, iq.child(null));
            }
        });
    }

    private static void addAll(List list, String jids) {
        if (jids == null) {
            return;
        }
        String[] parts = jids.split("[;,]");
        for (int i = 0; i < parts.length; i++) {
            String jid = parts[i].trim();
            if (jid.length() > 0 && !list.contains(jid)) {
                list.add(jid);
            }
        }
    }

    private static List recipients(ChatServer.Node message) {
        List list = new ArrayList();
        for (int i = 0; i < message.children.size(); i++) {
            Object child = message.children.get(i);
            if (!(child instanceof ChatServer.Node)) {
                continue;
            }
            ChatServer.Node ext = (ChatServer.Node) child;
            if ("data".equals(ext.name)) {
                addAll(list, ext.attr("jid"));
                addAll(list, ext.childText("receivers"));
            } else if ("addresses".equals(ext.name)) {
                List addresses = ext.childNodes("address");
                for (int j = 0; j < addresses.size(); j++) {
                    addAll(list, ((ChatServer.Node) addresses.get(j)).attr("jid"));
                }
            }
        }
        return list;
    }

    /** A new-media mediaid gets the download url of the media stand-in (here and in rooms). */
    static void addMediaUrl(ChatServer.Node message) {
        ChatServer.Node data = message.child("data");
        if (data != null && "solnora-newmedia".equals(data.namespace) && data.child("url") == null
                && data.childText("mediaid") != null) {
            ChatServer.Node url = new ChatServer.Node("url", data.namespace);
            url.children.add(HttpServers.mediaUrl(data.childText("mediaid")));
            data.children.add(0, url);
        }
    }

    private void message(String user, String fullJid, ChatServer.Node message) {
        List to = recipients(message);
        String service = message.attr("to");
        String id = message.attr("id");
        if (to.isEmpty()) {
            message.attributes.put("type", "error");
            message.attributes.put("from", service);
            message.attributes.put("to", fullJid);
            message.children.add(server.errorNode("400", "modify", "bad-request"));
            server.sendToUser(user, message.toXML("jabber:client"), false);
            return;
        }
        addMediaUrl(message);
        boolean group = true;
        for (int i = 0; i < to.size(); i++) {
            String jid = (String) to.get(i);
            String domain = ChatServer.domain(jid);
            String node = ChatServer.node(jid);
            ChatServer.Node copy = message.copy();
            if (domain != null && domain.startsWith("groupchat.")) {
                server.groups.post(user, node, copy);
            } else if (node != null && server.user(node) != null) {
                group = false;
                copy.attributes.put("to", jid.indexOf('/') > 0 ? jid.substring(0, jid.indexOf('/')) : jid);
                server.deliver(fullJid, copy, node, true);
            } else {
                group = false;
            }
        }
        if (id != null) {
            String type = group ? "groupchat" : "normal".equals(message.attr("type")) ? "normal" : "chat";
            server.sendToUser(user, "<message type=\"" + type + "\" id=\"" + ChatServer.escape(id) + "\" from=\""
                    + ChatServer.escape(service) + "\" to=\"" + ChatServer.escape(fullJid)
                    + "\"><x xmlns=\"jabber:x:event\"><sent/><id>" + ChatServer.escape(id) + "</id></x></message>", false);
        }
    }

    private String deliverFile(String user, ChatServer.Node query) {
        List receivers = new ArrayList();
        addAll(receivers, query.childText("receivers"));
        List fileNodes = query.childNodes("file");
        if (receivers.isEmpty() || fileNodes.isEmpty()) {
            return ChatServer.error("400", "modify", "bad-request");
        }
        String sendId = server.nextId();
        StringBuilder buf = new StringBuilder("<query xmlns=\"solnora:iq:deliverfile\"><sendid>" + sendId + "</sendid>");
        for (int i = 0; i < receivers.size(); i++) {
            String receiver = (String) receivers.get(i);
            for (int j = 0; j < fileNodes.size(); j++) {
                ChatServer.Node file = (ChatServer.Node) fileNodes.get(j);
                String line = receiver + " " + file.attr("name") + " " + file.attr("id") + " " + file.attr("url");
                synchronized (this) {
                    files.add(line);
                }
                System.out.println("[chat stand-in] file from " + user + " to " + line);
                buf.append("<item uid=\"").append(ChatServer.escape(receiver)).append("\" id=\"")
                        .append(ChatServer.escape(String.valueOf(file.attr("id")))).append("\"/>");
            }
        }
        return buf.append("</query>").toString();
    }

    /** The files delivered: "receiver name id url" each. */
    public synchronized List files() {
        return new ArrayList(files);
    }
}
