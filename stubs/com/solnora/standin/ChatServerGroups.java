// Stands in for the group service of the app's chat server (groupchat.im.example; GroupChatImpl),
// which can't be had. Rooms are kept by their node (the app's group ident) with a name and the
// members in order (the first made the room), each with a room nick "<name>_<id>":
//   presence with <x xmlns="http://jabber.org/protocol/muc"/> to room/nick: makes the room (status
//     201) or enters it (status 110, members only; else error 400).
//   muc#owner get: the members (affiliation owner, jid, nick); set: items "owner" invite (at most
//     50 members), an item "none" leaves; the members are told by muc#user presences (kept for
//     those offline), the invited one from the inviter's nick.
//   disco#items to groupchat.im.example: the user's rooms (jid, name, num); solnora:iq:groupinfo
//     get: name and number of members; solnora:iq:groupchat set: the name (members told by a
//     presence with <x xmlns="solnora:iq:groupchat"><roomname/></x>); muc#room set to bacthquit@:
//     leaves each room of <room>a,b</room> (result 0, or 1 when not a member).
//   messages of type groupchat: to every other member from room/<sender nick> (kept offline; a
//     new-media mediaid gets its download url as in ChatServerMessages), a "sent" event back to
//     the sender; error 405 from a non-member; delivered/displayed events
//     to the room are taken as receipts (receipts(id) lists them).
package com.solnora.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ChatServerGroups {

    static final String DOMAIN = "groupchat." + ChatServer.DOMAIN;
    private static final String MUC_USER = "http://jabber.org/protocol/muc#user";
    private static final String MUC_OWNER = "http://jabber.org/protocol/muc#owner";

    private final ChatServer server;
    /** room node -> Room */
    private final Map rooms = new LinkedHashMap();
    /** message id -> List of "user event" receipts */
    private final Map receipts = new HashMap();

    private static class Room {
        String name;
        /** user -> nick, in order of joining */
        final Map members = new LinkedHashMap();
    }

    ChatServerGroups(ChatServer server) {
        this.server = server;
        server.addDomainHandler(DOMAIN, new ChatServer.StanzaHandler() {
            public void handle(String user, String fullJid, ChatServer.Node stanza) {
                if ("presence".equals(stanza.name)) {
                    presence(user, fullJid, stanza);
                } else if ("message".equals(stanza.name)) {
                    message(user, fullJid, stanza);
                }
            }
        });
        server.addIqHandler("http://jabber.org/protocol/disco#items", new ChatServer.IqHandler() {
            public String answer(String user, ChatServer.Node iq) {
                StringBuilder buf = new StringBuilder("<query xmlns=\"http://jabber.org/protocol/disco#items\">");
                synchronized (ChatServerGroups.this) {
                    for (Iterator it = rooms.entrySet().iterator(); it.hasNext();) {
                        Map.Entry e = (Map.Entry) it.next();
                        Room room = (Room) e.getValue();
                        if (room.members.containsKey(user)) {
                            buf.append(item((String) e.getKey(), room));
                        }
                    }
                }
                return buf.append("</query>").toString();
            }
        });
        server.addIqHandler(MUC_OWNER, new ChatServer.IqHandler() {
            public String answer(String user, ChatServer.Node iq) {
                return owner(user, iq);
            }
        });
        server.addIqHandler("solnora:iq:groupinfo", new ChatServer.IqHandler() {
            public String answer(String user, ChatServer.Node iq) {
                String ident = ChatServer.node(iq.attr("to"));
                synchronized (ChatServerGroups.this) {
                    Room room = (Room) rooms.get(ident);
                    if (room == null) {
                        return ChatServer.error("404", "cancel", "item-not-found");
                    }
                    return "<query xmlns=\"solnora:iq:groupinfo\">" + item(ident, room) + "</query>";
                }
            }
        });
        server.addIqHandler("solnora:iq:groupchat", new ChatServer.IqHandler() {
            public String answer(String user, ChatServer.Node iq) {
                return rename(user, iq);
            }
        });
        server.addIqHandler("http://jabber.org/protocol/muc#room", new ChatServer.IqHandler() {
            public String answer(String user, ChatServer.Node iq) {
                String list = iq.child(null).childText("room");
                StringBuilder buf = new StringBuilder("<query xmlns=\"http://jabber.org/protocol/muc#room\">");
                String[] idents = list == null || list.length() == 0 ? new String[0] : list.split(",");
                for (int i = 0; i < idents.length; i++) {
                    String ident = idents[i].trim();
                    boolean left = leave(user, ident.indexOf('@') > 0 ? ChatServer.node(ident) : ident);
                    buf.append("<room id=\"").append(ChatServer.escape(ident)).append("\" result=\"")
                            .append(left ? "0" : "1").append("\"/>");
                }
                return buf.append("</query>").toString();
            }
        });
    }

    private static String item(String ident, Room room) {
        return "<item jid=\"" + ChatServer.escape(ident) + "@" + DOMAIN + "\" name=\"" + ChatServer.escape(room.name)
                + "\" num=\"" + room.members.size() + "\"/>";
    }

    private static String roomJid(String ident, String nick) {
        return ident + "@" + DOMAIN + (nick == null ? "" : "/" + nick);
    }

    private void presence(String user, String fullJid, ChatServer.Node presence) {
        String to = presence.attr("to");
        String ident = ChatServer.node(to);
        String nick = to.indexOf('/') > 0 ? to.substring(to.indexOf('/') + 1) : user + "_" + user;
        if (ident == null || presence.attr("type") != null) {
            return;
        }
        String status;
        synchronized (this) {
            Room room = (Room) rooms.get(ident);
            if (room == null) {
                room = new Room();
                room.name = ident;
                room.members.put(user, nick);
                rooms.put(ident, room);
                status = "201";
            } else if (room.members.containsKey(user)) {
                room.members.put(user, nick);
                status = "110";
            } else {
                status = null;
            }
        }
        if (status == null) {
            server.sendToUser(user, "<presence type=\"error\" from=\"" + ChatServer.escape(roomJid(ident, nick)) + "\" to=\""
                    + ChatServer.escape(fullJid) + "\"><x xmlns=\"" + MUC_USER + "\"/>"
                    + ChatServer.error("400", "modify", "bad-request") + "</presence>", false);
        } else {
            server.sendToUser(user, "<presence from=\"" + ChatServer.escape(roomJid(ident, nick)) + "\" to=\""
                    + ChatServer.escape(fullJid) + "\"><x xmlns=\"" + MUC_USER + "\"><status code=\"" + status
                    + "\"/></x></presence>", false);
        }
    }

    private String owner(String user, ChatServer.Node iq) {
        String ident = ChatServer.node(iq.attr("to"));
        List items = iq.child(null).childNodes("item");
        List notices = new ArrayList();
        synchronized (this) {
            Room room = (Room) rooms.get(ident);
            if (room == null) {
                return ChatServer.error("404", "cancel", "item-not-found");
            }
            if (!room.members.containsKey(user)) {
                return ChatServer.error("403", "auth", "forbidden");
            }
            if ("get".equals(iq.attr("type"))) {
                StringBuilder buf = new StringBuilder("<query xmlns=\"" + MUC_OWNER + "\">");
                for (Iterator it = room.members.entrySet().iterator(); it.hasNext();) {
                    Map.Entry e = (Map.Entry) it.next();
                    buf.append("<item affiliation=\"owner\" role=\"participant\" jid=\"").append(e.getKey()).append("@")
                            .append(ChatServer.DOMAIN).append("\" nick=\"").append(ChatServer.escape((String) e.getValue()))
                            .append("\"/>");
                }
                return buf.append("</query>").toString();
            }
            List invited = new ArrayList();
            for (int i = 0; i < items.size(); i++) {
                ChatServer.Node item = (ChatServer.Node) items.get(i);
                String member = ChatServer.node(item.attr("jid"));
                if (member == null) {
                    member = item.attr("jid");
                }
                if ("none".equals(item.attr("affiliation"))) {
                    if (!user.equals(member)) {
                        return ChatServer.error("403", "auth", "forbidden");
                    }
                } else if (server.user(member) == null) {
                    return ChatServer.error("404", "cancel", "item-not-found");
                } else if (!room.members.containsKey(member) && !invited.contains(member)) {
                    invited.add(member);
                    invited.add(item.attr("nick"));
                }
            }
            if (room.members.size() + invited.size() / 2 > 50) {
                return ChatServer.error("406", "modify", "not-acceptable");
            }
            for (int i = 0; i < invited.size(); i += 2) {
                String member = (String) invited.get(i);
                String name = (String) invited.get(i + 1);
                String nick = (name == null || name.length() == 0 ? member : name.replace('_', ' ')) + "_" + member;
                for (Iterator it = room.members.keySet().iterator(); it.hasNext();) {
                    notices.add(new String[] {(String) it.next(), roomJid(ident, nick), member, "owner"});
                }
                notices.add(new String[] {member, roomJid(ident, (String) room.members.get(user)), member, "owner"});
                room.members.put(member, nick);
            }
        }
        for (int i = 0; i < items.size(); i++) {
            if ("none".equals(((ChatServer.Node) items.get(i)).attr("affiliation"))) {
                leave(user, ident);
            }
        }
        tell(notices);
        return "<query xmlns=\"" + MUC_OWNER + "\"/>";
    }

    /** Takes the user out of the room and tells the others; false when not a member. */
    private boolean leave(String user, String ident) {
        List notices = new ArrayList();
        synchronized (this) {
            Room room = (Room) rooms.get(ident);
            if (room == null || !room.members.containsKey(user)) {
                return false;
            }
            String nick = (String) room.members.remove(user);
            for (Iterator it = room.members.keySet().iterator(); it.hasNext();) {
                notices.add(new String[] {(String) it.next(), roomJid(ident, nick), user, "none"});
            }
            if (room.members.isEmpty()) {
                rooms.remove(ident);
            }
        }
        tell(notices);
        return true;
    }

    /** Sends each {to, from, member, affiliation} as a muc#user presence, kept for those away. */
    private void tell(List notices) {
        for (int i = 0; i < notices.size(); i++) {
            String[] n = (String[]) notices.get(i);
            ChatServer.Node presence = new ChatServer.Node("presence", "jabber:client");
            if ("none".equals(n[3])) {
                presence.attributes.put("type", "unavailable");
            }
            ChatServer.Node x = new ChatServer.Node("x", MUC_USER);
            ChatServer.Node item = new ChatServer.Node("item", MUC_USER);
            item.attributes.put("affiliation", n[3]);
            item.attributes.put("role", "none".equals(n[3]) ? "none" : "participant");
            item.attributes.put("jid", n[2] + "@" + ChatServer.DOMAIN);
            item.attributes.put("nick", n[1].substring(n[1].indexOf('/') + 1));
            x.children.add(item);
            presence.children.add(x);
            presence.attributes.put("to", n[0] + "@" + ChatServer.DOMAIN);
            server.deliver(n[1], presence, n[0], true);
        }
    }

    private String rename(String user, ChatServer.Node iq) {
        String ident = ChatServer.node(iq.attr("to"));
        String name = iq.child(null).childText("roomname");
        List others = new ArrayList();
        String nick;
        synchronized (this) {
            Room room = (Room) rooms.get(ident);
            if (room == null || !room.members.containsKey(user)) {
                return ChatServer.error("403", "auth", "forbidden");
            }
            if (name == null || name.length() == 0) {
                return ChatServer.error("400", "modify", "bad-request");
            }
            room.name = name;
            nick = (String) room.members.get(user);
            others.addAll(room.members.keySet());
            others.remove(user);
        }
        for (int i = 0; i < others.size(); i++) {
            ChatServer.Node presence = new ChatServer.Node("presence", "jabber:client");
            ChatServer.Node x = new ChatServer.Node("x", "solnora:iq:groupchat");
            ChatServer.Node roomName = new ChatServer.Node("roomname", "solnora:iq:groupchat");
            roomName.children.add(name);
            x.children.add(roomName);
            presence.children.add(x);
            presence.attributes.put("to", others.get(i) + "@" + ChatServer.DOMAIN);
            server.deliver(roomJid(ident, nick), presence, (String) others.get(i), true);
        }
        return "<x xmlns=\"solnora:iq:groupchat\"><roomname>" + ChatServer.escape(name) + "</roomname></x>";
    }

    private void message(String user, String fullJid, ChatServer.Node message) {
        String ident = ChatServer.node(message.attr("to"));
        ChatServer.Node event = null;
        boolean content = false;
        for (int i = 0; i < message.children.size(); i++) {
            Object child = message.children.get(i);
            if (child instanceof ChatServer.Node) {
                if ("jabber:x:event".equals(((ChatServer.Node) child).namespace)) {
                    event = (ChatServer.Node) child;
                } else if (!"http://jabber.org/protocol/chatstates".equals(((ChatServer.Node) child).namespace)) {
                    content = true;
                }
            }
        }
        if (!content && event != null) {
            String id = event.childText("id");
            synchronized (this) {
                List list = (List) receipts.get(id);
                if (list == null) {
                    list = new ArrayList();
                    receipts.put(id, list);
                }
                list.add(user + (event.child("displayed") != null ? " displayed" : " delivered"));
            }
            return;
        }
        ChatServerMessages.addMediaUrl(message);
        if (!post(user, ident, message)) {
            message.attributes.put("type", "error");
            message.attributes.put("from", roomJid(ident, null));
            message.attributes.put("to", fullJid);
            message.children.add(server.errorNode("405", "cancel", "not-allowed"));
            server.sendToUser(user, message.toXML("jabber:client"), false);
            return;
        }
        if (message.attr("id") != null) {
            server.sendToUser(user, "<message type=\"groupchat\" id=\"" + ChatServer.escape(message.attr("id")) + "\" from=\""
                    + roomJid(ident, null) + "\" to=\"" + ChatServer.escape(fullJid) + "\"><x xmlns=\"jabber:x:event\"><sent/><id>"
                    + ChatServer.escape(message.attr("id")) + "</id></x></message>", false);
        }
    }

    /**
     * Sends a copy of the message (type groupchat, from room/<sender nick>) to every other member,
     * kept for those away; false when the sender is not a member.
     */
    boolean post(String user, String ident, ChatServer.Node message) {
        List others = new ArrayList();
        String nick;
        synchronized (this) {
            Room room = (Room) rooms.get(ident);
            if (room == null || !room.members.containsKey(user)) {
                return false;
            }
            nick = (String) room.members.get(user);
            others.addAll(room.members.keySet());
            others.remove(user);
        }
        for (int i = 0; i < others.size(); i++) {
            ChatServer.Node copy = message.copy();
            copy.attributes.put("type", "groupchat");
            copy.attributes.put("to", others.get(i) + "@" + ChatServer.DOMAIN);
            server.deliver(roomJid(ident, nick), copy, (String) others.get(i), true);
        }
        return true;
    }

    /** The receipts ("user delivered|displayed") members sent for a group message id. */
    public synchronized List receipts(String id) {
        List list = (List) receipts.get(id);
        return list == null ? new ArrayList() : new ArrayList(list);
    }
}
