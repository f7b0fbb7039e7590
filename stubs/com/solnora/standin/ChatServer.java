package com.solnora.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Stands in for the app's chat server (XMPP, host xmpp.example, port ServerConfig.xmppPort, users
 * at im.example), which can't be had. It listens on 127.0.0.1 and serves the core the client
 * library needs: the stream, SASL by sid (PLAIN, the sid as the user) or by service token
 * (SERVICETOKEN) of the users it knows, resource binding, a session with a session id, ping, the
 * roster (with versions), presence including probe, and message routing between connected users
 * by the node of the address, with offline storage delivered (with a delay stamp) when the user
 * opens a session again. Accepted messages are acknowledged to the sender with a jabber:x:event
 * "sent". Other IQs go to the handlers added with addIqHandler by namespace (whatever their
 * address), else they are refused; messages and presences to a service domain go to the handler
 * added with addDomainHandler. The app's own requests are served by the ChatServer* files beside
 * this one: ChatServerAccount (registration by verification code, sid, secrets, mcode, public
 * info, device token, features, upload codes), ChatServerContacts (contact list, recommended
 * friends, check-exist, search, batch probes, vCards), ChatServerGroups (rooms) and
 * ChatServerMessages (messages to many, DeliverFile). Resume is served here.
 *
 * Run: java -cp target/classes:ANDROID_ALL_JAR com.solnora.standin.ChatServer PORT name:sid:token...
 */
public class ChatServer {

	public static final String DOMAIN = "im.example";

	private static final String SASL_NS = "urn:ietf:params:xml:ns:xmpp-sasl";
	static final String STANZAS_NS = "urn:ietf:params:xml:ns:xmpp-stanzas";

	/**
	 * Answers an IQ get or set addressed to the server: returns the child XML of the result, or
	 * null to refuse it.
	 */
	public interface IqHandler {
		String answer(String user, Node iq);
	}

	/**
	 * Takes a message or presence sent by user (from fullJid) to a service domain.
	 */
	public interface StanzaHandler {
		void handle(String user, String fullJid, Node stanza);
	}

	private final Map users = new LinkedHashMap();
	private final Map iqHandlers = new HashMap();
	private final Set openNamespaces = new HashSet();
	private final Map domainHandlers = new HashMap();
	// normalized mobile number -> user name
	private final Map phones = new HashMap();
	private int nextUserId = 10000001;
	final ChatServerAccount account;
	final ChatServerContacts contacts;
	final ChatServerGroups groups;
	final ChatServerMessages messages;
	private final List clients = new ArrayList();
	private ServerSocket serverSocket;
	private int idCounter = 0;

	public ChatServer() {
		account = new ChatServerAccount(this);
		contacts = new ChatServerContacts(this);
		groups = new ChatServerGroups(this);
		messages = new ChatServerMessages(this);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("solnora.xmpp.port", 5222).intValue();
		ChatServer server = new ChatServer();
		for (int i = 1; i < args.length; i++) {
			String[] parts = args[i].split(":", -1);
			server.addUser(parts[0], parts.length > 1 ? parts[1] : null, parts.length > 2 ? parts[2] : null);
		}
		System.out.println("chat server stand-in on 127.0.0.1:" + server.start(port));
	}

	/**
	 * A user the server knows, with the sid and service token it accepts for the login.
	 */
	public synchronized void addUser(String name, String sid, String serviceToken) {
		users.put(name, new User(name, empty(sid) ? null : sid, empty(serviceToken) ? null : serviceToken));
	}

	public synchronized void addIqHandler(String namespace, IqHandler handler) {
		iqHandlers.put(namespace, handler);
	}

	/**
	 * As addIqHandler; with beforeLogin the IQ is answered on a stream not yet logged in (user
	 * null), as the registration requests are.
	 */
	public synchronized void addIqHandler(String namespace, IqHandler handler, boolean beforeLogin) {
		iqHandlers.put(namespace, handler);
		if (beforeLogin) {
			openNamespaces.add(namespace);
		}
	}

	public synchronized void addDomainHandler(String domain, StanzaHandler handler) {
		domainHandlers.put(domain, handler);
	}

	/**
	 * The user of a mobile number, made (with a new numeric name) when none has it yet.
	 */
	public synchronized String registerMobile(String mobile) {
		String phone = normalizePhone(mobile);
		String name = (String) phones.get(phone);
		if (name == null) {
			name = String.valueOf(nextUserId++);
			while (users.containsKey(name)) {
				name = String.valueOf(nextUserId++);
			}
			User user = new User(name, null, null);
			user.phone = phone;
			users.put(name, user);
			phones.put(phone, name);
		}
		return name;
	}

	/**
	 * Lets the user log in with the service token (SASL SERVICETOKEN).
	 */
	public synchronized void setServiceToken(String name, String serviceToken) {
		User user = (User) users.get(name);
		if (user != null) {
			user.token = serviceToken;
		}
	}

	synchronized User user(String name) {
		return name == null ? null : (User) users.get(name);
	}

	synchronized User userByPhone(String mobile) {
		return user((String) phones.get(normalizePhone(mobile)));
	}

	synchronized List allUsers() {
		return new ArrayList(users.values());
	}

	/**
	 * Digits only, without the country code 86 (as 0086, +86 or 86 before 11 digits).
	 */
	static String normalizePhone(String mobile) {
		if (mobile == null) {
			return "";
		}
		String digits = mobile.replaceAll("[^0-9]", "");
		if (digits.startsWith("0086")) {
			digits = digits.substring(4);
		} else if (digits.startsWith("86") && digits.length() == 13) {
			digits = digits.substring(2);
		}
		return digits;
	}

	/**
	 * Listens on 127.0.0.1; port 0 takes a free port. Returns the port.
	 */
	public int start(int port) throws IOException {
		serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		Thread acceptor = new Thread("chat stand-in acceptor") {
			public void run() {
				while (!serverSocket.isClosed()) {
					try {
						final Client client = new Client(serverSocket.accept());
						Thread thread = new Thread(client, "chat stand-in client");
						thread.setDaemon(true);
						thread.start();
					} catch (IOException e) {
						// closed
					}
				}
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
		return serverSocket.getLocalPort();
	}

	public void stop() throws IOException {
		if (serverSocket == null) {
			return;
		}
		serverSocket.close();
		List copy;
		synchronized (this) {
			copy = new ArrayList(clients);
		}
		for (int i = 0; i < copy.size(); i++) {
			((Client) copy.get(i)).close();
		}
	}

	/**
	 * Links the other stand-ins: the mcodes handed out are accepted by the media server, and
	 * offline messages are pushed to the devices whose token the users gave.
	 */
	public void link(HttpServers http, PushServer push) {
		account.link(http, push);
	}

	/** The verification code last "sent" (printed) to a mobile number, or null. */
	public String lastVerifyCode(String mobile) {
		return account.lastCode(mobile);
	}

	/** The error child of an IQ answer (an answer that starts with it is sent as an error). */
	static String error(String code, String type, String condition) {
		return "<error code=\"" + code + "\" type=\"" + type + "\"><" + condition + " xmlns=\"" + STANZAS_NS + "\"/></error>";
	}

	private static boolean empty(String s) {
		return s == null || s.length() == 0;
	}

	synchronized String nextId() {
		return "standin" + (++idCounter);
	}

	static String node(String jid) {
		if (jid == null) {
			return null;
		}
		int at = jid.indexOf('@');
		if (at < 0) {
			return null;
		}
		return jid.substring(0, at);
	}

	static String domain(String jid) {
		if (jid == null) {
			return null;
		}
		String bare = jid.indexOf('/') >= 0 ? jid.substring(0, jid.indexOf('/')) : jid;
		return bare.substring(bare.indexOf('@') + 1);
	}

	static String stamp(long time) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(time));
	}

	static String escape(String s) {
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '<') {
				buf.append("&lt;");
			} else if (c == '>') {
				buf.append("&gt;");
			} else if (c == '&') {
				buf.append("&amp;");
			} else if (c == '"') {
				buf.append("&quot;");
			} else {
				buf.append(c);
			}
		}
		return buf.toString();
	}

	static class User {
		final String name;
		String sid;
		String token;
		String phone;
		final List sessionIds = new ArrayList();
		// contact bare jid -> { name, subscription }
		final Map roster = new LinkedHashMap();
		int rosterVersion = 0;
		final List offline = new ArrayList();
		long lastSeen = 0;

		User(String name, String sid, String token) {
			this.name = name;
			this.sid = sid;
			this.token = token;
		}

		String bareJid() {
			return name + "@" + DOMAIN;
		}
	}

	/**
	 * A parsed element: name, namespace, attributes and children (Nodes and text Strings).
	 */
	public static class Node {
		public final String name;
		public final String namespace;
		public final Map attributes = new LinkedHashMap();
		public final List children = new ArrayList();

		public Node(String name, String namespace) {
			this.name = name;
			this.namespace = namespace;
		}

		public static Node parse(XmlPullParser parser) throws Exception {
			Node node = new Node(parser.getName(), parser.getNamespace());
			for (int i = 0; i < parser.getAttributeCount(); i++) {
				node.attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
			}
			while (true) {
				int event = parser.next();
				if (event == XmlPullParser.START_TAG) {
					node.children.add(parse(parser));
				} else if (event == XmlPullParser.TEXT) {
					node.children.add(parser.getText());
				} else if (event == XmlPullParser.END_TAG || event == XmlPullParser.END_DOCUMENT) {
					return node;
				}
			}
		}

		public String attr(String name) {
			return (String) attributes.get(name);
		}

		public Node child(String name) {
			for (int i = 0; i < children.size(); i++) {
				Object child = children.get(i);
				if (child instanceof Node && (name == null || name.equals(((Node) child).name))) {
					return (Node) child;
				}
			}
			return null;
		}

		public List childNodes(String name) {
			List list = new ArrayList();
			for (int i = 0; i < children.size(); i++) {
				Object child = children.get(i);
				if (child instanceof Node && name.equals(((Node) child).name)) {
					list.add(child);
				}
			}
			return list;
		}

		/** A deep copy, to change and send on its own. */
		public Node copy() {
			Node node = new Node(name, namespace);
			node.attributes.putAll(attributes);
			for (int i = 0; i < children.size(); i++) {
				Object child = children.get(i);
				node.children.add(child instanceof Node ? ((Node) child).copy() : child);
			}
			return node;
		}

		/** The trimmed text of the first child of that name, or null. */
		public String childText(String name) {
			Node child = child(name);
			return child == null ? null : child.text().trim();
		}

		public String text() {
			StringBuilder buf = new StringBuilder();
			for (int i = 0; i < children.size(); i++) {
				if (children.get(i) instanceof String) {
					buf.append(children.get(i));
				}
			}
			return buf.toString();
		}

		public String toXML(String parentNamespace) {
			StringBuilder buf = new StringBuilder();
			buf.append("<").append(name);
			if (namespace != null && namespace.length() > 0 && !namespace.equals(parentNamespace)) {
				buf.append(" xmlns=\"").append(escape(namespace)).append("\"");
			}
			for (Iterator it = attributes.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				buf.append(" ").append(entry.getKey()).append("=\"").append(escape((String) entry.getValue())).append("\"");
			}
			if (children.isEmpty()) {
				return buf.append("/>").toString();
			}
			buf.append(">");
			for (int i = 0; i < children.size(); i++) {
				Object child = children.get(i);
				buf.append(child instanceof Node ? ((Node) child).toXML(namespace) : escape((String) child));
			}
			return buf.append("</").append(name).append(">").toString();
		}
	}

	/**
	 * One client stream.
	 */
	private class Client implements Runnable {
		final Socket socket;
		Writer writer;
		User user = null;
		String fullJid = null;
		boolean sessionActive = false;
		boolean available = false;

		Client(Socket socket) {
			this.socket = socket;
		}

		public void run() {
			try {
				Reader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
				writer = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
				XmlPullParser parser = newParser(reader);
				int event = parser.getEventType();
				while (event != XmlPullParser.END_DOCUMENT) {
					if (event == XmlPullParser.START_TAG && parser.getDepth() == 1) {
						openStream();
					} else if (event == XmlPullParser.START_TAG && parser.getDepth() == 2) {
						Node stanza = Node.parse(parser);
						if ("auth".equals(stanza.name) && user == null) {
							if (authenticate(stanza)) {
								// The client restarts the stream after success.
								parser = newParser(reader);
							}
						} else if (user != null) {
							handle(stanza);
						} else if ("iq".equals(stanza.name)) {
							Node child = stanza.child(null);
							boolean open;
							synchronized (ChatServer.this) {
								open = child != null && openNamespaces.contains(child.namespace);
							}
							if (open) {
								handleIq(stanza);
							} else {
								reply(stanza, "error", error("401", "auth", "not-authorized"));
							}
						}
					} else if (event == XmlPullParser.END_TAG && parser.getDepth() == 1) {
						break;
					}
					event = parser.next();
				}
			} catch (Exception e) {
				// the client went away
			}
			close();
		}

		private XmlPullParser newParser(Reader reader) throws Exception {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(reader);
			return parser;
		}

		synchronized void send(String xml) {
			try {
				writer.write(xml);
				writer.flush();
			} catch (IOException e) {
				// closed; the reader notices
			}
		}

		void close() {
			boolean wasAvailable;
			synchronized (ChatServer.this) {
				clients.remove(this);
				wasAvailable = available;
				available = false;
				if (user != null) {
					user.lastSeen = System.currentTimeMillis();
				}
			}
			if (wasAvailable) {
				broadcastPresence(fullJid, "<presence type=\"unavailable\" from=\"" + escape(fullJid) + "\"/>");
			}
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}

		private void openStream() {
			StringBuilder buf = new StringBuilder();
			buf.append("<?xml version='1.0'?><stream:stream xmlns=\"jabber:client\" xmlns:stream=\"http://etherx.jabber.org/streams\" id=\"")
					.append(nextId()).append("\" from=\"").append(DOMAIN).append("\" version=\"1.0\"><stream:features>");
			if (user == null) {
				buf.append("<mechanisms xmlns=\"").append(SASL_NS)
						.append("\"><mechanism>PLAIN</mechanism><mechanism>SERVICETOKEN</mechanism></mechanisms>");
			} else {
				buf.append("<bind xmlns=\"urn:ietf:params:xml:ns:xmpp-bind\"/><session xmlns=\"urn:ietf:params:xml:ns:xmpp-session\"/>");
			}
			send(buf.append("</stream:features>").toString());
		}

		private boolean authenticate(Node auth) throws IOException {
			String mechanism = auth.attr("mechanism");
			String response = auth.text().trim();
			String decoded = "=".equals(response) ? "" : new String(java.util.Base64.getMimeDecoder().decode(response), "UTF-8");
			User found = null;
			String condition = "not-authorized";
			synchronized (ChatServer.this) {
				for (Iterator it = users.values().iterator(); it.hasNext();) {
					User candidate = (User) it.next();
					if ("PLAIN".equals(mechanism)) {
						String[] parts = decoded.split("\0", -1);
						String sid = parts.length > 1 ? parts[1] : decoded;
						if (candidate.sid != null && candidate.sid.equals(sid)) {
							found = candidate;
						}
					} else if ("SERVICETOKEN".equals(mechanism)) {
						condition = "invalid-servicetoken";
						if (candidate.token != null && candidate.token.equals(decoded)) {
							found = candidate;
						}
					} else {
						condition = "invalid-mechanism";
					}
				}
			}
			if (found == null) {
				send("<failure xmlns=\"" + SASL_NS + "\"><" + condition + "/></failure>");
				return false;
			}
			user = found;
			send("<success xmlns=\"" + SASL_NS + "\"/>");
			return true;
		}

		private void handle(Node stanza) {
			String to = stanza.attr("to");
			String toNode = node(to);
			if ("iq".equals(stanza.name)) {
				Node child = stanza.child(null);
				boolean served;
				synchronized (ChatServer.this) {
					served = child != null && iqHandlers.containsKey(child.namespace)
							&& ("get".equals(stanza.attr("type")) || "set".equals(stanza.attr("type")));
				}
				if (served || toNode == null || toNode.equals(user.name)) {
					handleIq(stanza);
				} else {
					route(stanza, toNode, false);
				}
				return;
			}
			StanzaHandler domainHandler;
			synchronized (ChatServer.this) {
				domainHandler = (StanzaHandler) domainHandlers.get(domain(to));
			}
			if (domainHandler != null && fullJid != null) {
				domainHandler.handle(user.name, fullJid, stanza);
			} else if ("message".equals(stanza.name)) {
				handleMessage(stanza, toNode);
			} else if ("presence".equals(stanza.name)) {
				handlePresence(stanza, toNode);
			}
		}

		private void reply(Node iq, String type, String childXML) {
			StringBuilder buf = new StringBuilder();
			buf.append("<iq type=\"").append(type).append("\"");
			if (iq.attr("id") != null) {
				buf.append(" id=\"").append(escape(iq.attr("id"))).append("\"");
			}
			buf.append(" from=\"").append(iq.attr("to") != null ? escape(iq.attr("to")) : DOMAIN).append("\"");
			if (fullJid != null) {
				buf.append(" to=\"").append(escape(fullJid)).append("\"");
			}
			buf.append(">").append(childXML == null ? "" : childXML).append("</iq>");
			send(buf.toString());
		}

		private void handleIq(Node iq) {
			String type = iq.attr("type");
			if (!"get".equals(type) && !"set".equals(type)) {
				return;
			}
			Node child = iq.child(null);
			String ns = child == null ? "" : child.namespace;
			if ("urn:ietf:params:xml:ns:xmpp-bind".equals(ns)) {
				Node resource = child.child("resource");
				fullJid = user.bareJid() + "/" + (resource != null ? resource.text() : nextId());
				reply(iq, "result", "<bind xmlns=\"" + ns + "\"><jid>" + escape(fullJid) + "</jid></bind>");
			} else if ("urn:ietf:params:xml:ns:xmpp-session".equals(ns)) {
				String sessionId = nextId();
				synchronized (ChatServer.this) {
					user.sessionIds.add(sessionId);
				}
				reply(iq, "result", "<session xmlns=\"" + ns + "\"><sessionid>" + sessionId + "</sessionid></session>");
				openSession();
			} else if ("solnora:iq:resume".equals(ns)) {
				// A session of this user opened before (its id) goes on: offline stanzas follow.
				String sessionId = child.childText("sessionid");
				boolean known;
				synchronized (ChatServer.this) {
					known = sessionId != null && user.sessionIds.contains(sessionId);
				}
				if (known) {
					reply(iq, "result", "<resume xmlns=\"" + ns + "\"/>");
					openSession();
				} else {
					reply(iq, "error", error("404", "cancel", "item-not-found"));
				}
			} else if ("urn:xmpp:ping".equals(ns)) {
				// The app reads its heartbeat answer as a ping result, so the child is echoed.
				reply(iq, "result", "<ping xmlns=\"urn:xmpp:ping\"/>");
			} else if ("jabber:iq:roster".equals(ns)) {
				handleRoster(iq, child);
			} else {
				IqHandler handler;
				synchronized (ChatServer.this) {
					handler = (IqHandler) iqHandlers.get(ns);
				}
				String answer = handler != null ? handler.answer(user == null ? null : user.name, iq) : null;
				if (answer != null && answer.startsWith("<error")) {
					reply(iq, "error", (child != null ? child.toXML("jabber:client") : "") + answer);
				} else if (answer != null) {
					reply(iq, "result", answer);
				} else {
					reply(iq, "error", (child != null ? child.toXML("jabber:client") : "")
							+ "<error code=\"503\" type=\"cancel\"><service-unavailable xmlns=\"" + STANZAS_NS + "\"/></error>");
				}
			}
		}

		private void openSession() {
			List pending;
			synchronized (ChatServer.this) {
				sessionActive = true;
				if (!clients.contains(this)) {
					clients.add(this);
				}
				pending = new ArrayList(user.offline);
				user.offline.clear();
			}
			for (int i = 0; i < pending.size(); i++) {
				send((String) pending.get(i));
			}
		}

		private void handleRoster(Node iq, Node query) {
			if ("get".equals(iq.attr("type"))) {
				StringBuilder buf = new StringBuilder();
				synchronized (ChatServer.this) {
					String version = String.valueOf(user.rosterVersion);
					buf.append("<query xmlns=\"jabber:iq:roster\" ver=\"").append(version).append("\">");
					if (!version.equals(query.attr("ver"))) {
						for (Iterator it = user.roster.keySet().iterator(); it.hasNext();) {
							buf.append(itemXML(user, (String) it.next()));
						}
					}
				}
				reply(iq, "result", buf.append("</query>").toString());
				return;
			}
			Node item = query.child("item");
			if (item == null || item.attr("jid") == null) {
				reply(iq, "error", "<error code=\"400\" type=\"modify\"><bad-request xmlns=\"" + STANZAS_NS + "\"/></error>");
				return;
			}
			String contact = node(item.attr("jid")) + "@" + DOMAIN;
			String push;
			synchronized (ChatServer.this) {
				if ("remove".equals(item.attr("subscription"))) {
					user.roster.remove(contact);
					push = "<item jid=\"" + escape(contact) + "\" subscription=\"remove\"/>";
				} else {
					String[] entry = (String[]) user.roster.get(contact);
					user.roster.put(contact, new String[] { item.attr("name"), entry != null ? entry[1] : "none" });
					push = itemXML(user, contact);
				}
				user.rosterVersion++;
				push = "<iq type=\"set\" id=\"" + nextId() + "\"><query xmlns=\"jabber:iq:roster\" ver=\""
						+ user.rosterVersion + "\">" + push + "</query></iq>";
			}
			reply(iq, "result", null);
			sendToUser(user.name, push, false);
		}

		private void handleMessage(Node message, String toNode) {
			User target;
			synchronized (ChatServer.this) {
				target = toNode == null ? null : (User) users.get(toNode);
			}
			if (target == null) {
				message.attributes.put("type", "error");
				message.attributes.put("from", message.attr("to") == null ? DOMAIN : message.attr("to"));
				message.attributes.remove("to");
				message.children.add(errorNode("404", "cancel", "item-not-found"));
				send(message.toXML("jabber:client"));
				return;
			}
			boolean ack = message.child("body") != null;
			for (int i = 0; i < message.children.size(); i++) {
				Object child = message.children.get(i);
				if (child instanceof Node && !"jabber:x:event".equals(((Node) child).namespace)
						&& !"http://jabber.org/protocol/chatstates".equals(((Node) child).namespace)) {
					ack = true;
				}
			}
			route(message, toNode, !"groupchat".equals(message.attr("type")));
			if (ack && message.attr("id") != null) {
				String ackType = "normal".equals(message.attr("type")) ? "normal" : "chat";
				send("<message type=\"" + ackType + "\" id=\"" + escape(message.attr("id")) + "\" from=\"" + escape(target.bareJid())
						+ "\" to=\"" + escape(fullJid) + "\"><x xmlns=\"jabber:x:event\"><sent/><id>"
						+ escape(message.attr("id")) + "</id></x></message>");
			}
		}

		private void handlePresence(Node presence, String toNode) {
			String type = presence.attr("type");
			presence.attributes.put("from", fullJid);
			if (toNode == null) {
				boolean nowAvailable = type == null || "available".equals(type);
				synchronized (ChatServer.this) {
					available = nowAvailable;
					if (!nowAvailable) {
						user.lastSeen = System.currentTimeMillis();
					}
				}
				broadcastPresence(fullJid, presence.toXML("jabber:client"));
				return;
			}
			User target;
			synchronized (ChatServer.this) {
				target = (User) users.get(toNode);
			}
			if ("probe".equals(type)) {
				answerProbe(presence, toNode, target);
			} else if (target != null) {
				if ("subscribed".equals(type)) {
					subscribe(target, user);
				}
				route(presence, toNode, true);
			}
		}

		/**
		 * The answer keeps the probe's id: available when the user is online, unavailable with the
		 * time last seen otherwise, an error of type modify when there is no such user.
		 */
		private void answerProbe(Node probe, String toNode, User target) {
			String id = probe.attr("id") == null ? "" : " id=\"" + escape(probe.attr("id")) + "\"";
			String from = escape(toNode + "@" + DOMAIN);
			if (target == null) {
				send("<presence type=\"error\"" + id + " from=\"" + from + "\" to=\"" + escape(fullJid)
						+ "\"><error code=\"406\" type=\"modify\"><not-acceptable xmlns=\"" + STANZAS_NS + "\"/></error></presence>");
				return;
			}
			boolean online = false;
			synchronized (ChatServer.this) {
				for (int i = 0; i < clients.size(); i++) {
					Client client = (Client) clients.get(i);
					if (client.user == target && client.available) {
						online = true;
					}
				}
			}
			if (online) {
				send("<presence" + id + " from=\"" + from + "\" to=\"" + escape(fullJid) + "\"/>");
			} else {
				send("<presence type=\"unavailable\"" + id + " from=\"" + from + "\" to=\"" + escape(fullJid) + "\">"
						+ (target.lastSeen > 0 ? "<delay xmlns=\"urn:xmpp:delay\" stamp=\"" + stamp(target.lastSeen) + "\"/>" : "")
						+ "</presence>");
			}
		}

		/**
		 * Delivers to the user's open sessions, or keeps the stanza (stamped) when storeOffline is
		 * set and none is open.
		 */
		private void route(Node stanza, String toNode, boolean storeOffline) {
			deliver(fullJid, stanza, toNode, storeOffline);
		}
	}

	/**
	 * Sends the stanza (from that address) to the user's open sessions, or keeps it (stamped)
	 * when storeOffline is set and none is open; the user's push then announces it.
	 */
	void deliver(String from, Node stanza, String toNode, boolean storeOffline) {
		stanza.attributes.put("from", from);
		String xml = stanza.toXML("jabber:client");
		if (!sendToUser(toNode, xml, false) && storeOffline) {
			Node delay = new Node("delay", "urn:xmpp:delay");
			delay.attributes.put("from", DOMAIN);
			delay.attributes.put("stamp", stamp(System.currentTimeMillis()));
			stanza.children.add(delay);
			User target;
			synchronized (this) {
				target = (User) users.get(toNode);
				if (target != null) {
					target.offline.add(stanza.toXML("jabber:client"));
				}
			}
			if (target != null) {
				account.storedOffline(target.name, from, stanza);
			}
		}
	}

	/**
	 * True when the user has a session with available presence.
	 */
	synchronized boolean isOnline(String name) {
		for (int i = 0; i < clients.size(); i++) {
			Client client = (Client) clients.get(i);
			if (client.user != null && client.user.name.equals(name) && client.available) {
				return true;
			}
		}
		return false;
	}

	Node errorNode(String code, String type, String condition) {
		Node error = new Node("error", "jabber:client");
		error.attributes.put("code", code);
		error.attributes.put("type", type);
		error.children.add(new Node(condition, STANZAS_NS));
		return error;
	}

	private String itemXML(User owner, String contact) {
		String[] entry = (String[]) owner.roster.get(contact);
		return "<item jid=\"" + escape(contact) + "\"" + (entry[0] != null ? " name=\"" + escape(entry[0]) + "\"" : "")
				+ " subscription=\"" + entry[1] + "\"/>";
	}

	/**
	 * After "subscribed" from granter to asker: the asker sees the granter's presence (to), the
	 * granter is seen (from); both directions together make both.
	 */
	private synchronized void subscribe(User asker, User granter) {
		addSubscription(asker, granter.bareJid(), "to");
		addSubscription(granter, asker.bareJid(), "from");
	}

	private void addSubscription(User owner, String contact, String direction) {
		String[] entry = (String[]) owner.roster.get(contact);
		String current = entry != null ? entry[1] : "none";
		String next = current.equals("none") || current.equals(direction) ? direction : "both";
		owner.roster.put(contact, new String[] { entry != null ? entry[0] : null, next });
		owner.rosterVersion++;
	}

	/**
	 * Sends to every open session of the user; false when there is none.
	 */
	boolean sendToUser(String name, String xml, boolean availableOnly) {
		List targets = new ArrayList();
		synchronized (this) {
			for (int i = 0; i < clients.size(); i++) {
				Client client = (Client) clients.get(i);
				if (client.user != null && client.user.name.equals(name) && client.sessionActive
						&& (!availableOnly || client.available)) {
					targets.add(client);
				}
			}
		}
		for (int i = 0; i < targets.size(); i++) {
			((Client) targets.get(i)).send(xml);
		}
		return !targets.isEmpty();
	}

	/**
	 * A user's own presence goes to the online users that have the user in their roster with
	 * subscription to or both.
	 */
	private void broadcastPresence(String from, String xml) {
		if (from == null) {
			return;
		}
		String bare = from.indexOf('/') > 0 ? from.substring(0, from.indexOf('/')) : from;
		List names = new ArrayList();
		synchronized (this) {
			for (Iterator it = users.values().iterator(); it.hasNext();) {
				User other = (User) it.next();
				String[] entry = (String[]) other.roster.get(bare);
				if (entry != null && ("to".equals(entry[1]) || "both".equals(entry[1]))) {
					names.add(other.name);
				}
			}
		}
		for (int i = 0; i < names.size(); i++) {
			sendToUser((String) names.get(i), xml, true);
		}
	}
}
