package com.welvelix.org.jivesoftware.smack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.solnora.standin.ChatServer;
import com.welvelix.com.solnora.packet.CheckExist;
import com.welvelix.org.jivesoftware.smack.filter.PacketFilter;
import com.welvelix.org.jivesoftware.smack.filter.PacketIDFilter;
import com.welvelix.org.jivesoftware.smack.packet.ContactList;
import com.welvelix.org.jivesoftware.smack.packet.GroupChatInfo;
import com.welvelix.org.jivesoftware.smack.packet.IQ;
import com.welvelix.org.jivesoftware.smack.packet.Introduce;
import com.welvelix.org.jivesoftware.smack.packet.Message;
import com.welvelix.org.jivesoftware.smack.packet.Packet;
import com.welvelix.org.jivesoftware.smack.packet.Presence;
import com.welvelix.org.jivesoftware.smack.packet.Sid;
import com.welvelix.org.jivesoftware.smack.packet.Verify;
import com.welvelix.org.jivesoftware.smack.packet.VerifyCode;
import com.welvelix.org.jivesoftware.smack.util.Base64;
import com.welvelix.org.jivesoftware.smackx.packet.GeolocPacketExtension;
import com.welvelix.org.jivesoftware.smackx.packet.MUCInitialPresence;
import com.welvelix.org.jivesoftware.smackx.packet.MUCOwner;
import com.welvelix.org.jivesoftware.smackx.packet.MUCUser;
import com.welvelix.org.jivesoftware.smackx.packet.MessageEvent;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The client library against the chat server stand-in: two users log in (by sid and by service
 * token), one sends a position message, the other gets it parsed into the app's classes. The
 * transport under logging in and sending a location.
 */
public class XMPPConnectionStandInTest {

	private ChatServer server;
	private int port;

	@Before
	public void setUp() throws Exception {
		server = new ChatServer();
		// User 1001 can log in only by sid and user 1002 only by service token;
		// positionMessageReachesSecondUser uses one of each.
		server.addUser("1001", "sid-1001", null);
		server.addUser("1002", null, "token-1002");
		// start returns the port the server listens on, and newConnection connects every client to
		// it.
		port = server.start(0);
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
	}

	/**
	 * As XmppConnectionManager.initConnection configures it; xmpp.example resolves to this machine
	 * through the test hosts file, else the loopback address is used directly.
	 */
	private XMPPConnection newConnection() {
		String host = "xmpp.example";
		try {
			// A name that resolves to a non-loopback address, or to nothing (the catch), is
			// replaced by 127.0.0.1. The service name passed below stays xmpp.example either way.
			if (!InetAddress.getByName(host).isLoopbackAddress()) {
				host = "127.0.0.1";
			}
		} catch (Exception e) {
			host = "127.0.0.1";
		}
		ConnectionConfiguration config = new ConnectionConfiguration(host, port, "xmpp.example");
		config.setSASLAuthenticationEnabled(true);
		config.setCompressionEnabled(true);
		// With automatic reconnection off, a dropped connection fails the running test and does
		// not reconnect quietly in the background.
		config.setReconnectionAllowed(false);
		config.setDebuggerEnabled(false);
		return new XMPPConnection(config);
	}

	private static BlockingQueue listen(Connection connection) {
		return listen(connection, Message.class);
	}

	private static BlockingQueue listen(Connection connection, final Class type) {
		final BlockingQueue received = new LinkedBlockingQueue();
		// Packets go into an unbounded queue as they arrive. The tests poll with a timeout, so a
		// packet that never comes shows up as null for assertNotNull, and the test does not hang.
		connection.addPacketListener(new PacketListener() {
			public void processPacket(Packet packet) {
				received.add(packet);
			}
		}, new PacketFilter() {
			public boolean accept(Packet packet) {
				// isInstance also accepts subclasses of the requested class.
				return type.isInstance(packet);
			}
		});
		return received;
	}

	/** Sends the packet and returns the answer with its id (5 s at most). */
	private static Packet ask(Connection connection, Packet request) {
		// The collector is created before the send, so an answer that arrives at once is still
		// caught.
		PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(request.getPacketID()));
		connection.sendPacket(request);
		Packet answer = collector.nextResult(5000);
		// Cancelling removes the collector from the connection, so later packets with this id are
		// not kept for it.
		collector.cancel();
		assertNotNull("no answer to " + request.toXML(), answer);
		return answer;
	}

	/**
	 * Registers a number as RegisterHandler and RegManagerImpl do: VerifyCode, the code the
	 * server "sent" (printed), Verify, then the sid of its answer logs in (SASL by sid).
	 */
	private XMPPConnection register(String mobile, String resource) throws Exception {
		XMPPConnection connection = newConnection();
		connection.connect();
		VerifyCode request = new VerifyCode();
		request.setMobile(mobile);
		request.setDevice("355000000000042");
		Packet answer = ask(connection, request);
		assertTrue(answer instanceof VerifyCode);
		assertEquals(IQ.Type.RESULT, ((IQ) answer).getType());
		// The code is read straight from the in-process server, the same value a real user would
		// receive by SMS.
		String code = server.lastVerifyCode(mobile);
		assertNotNull(code);

		Verify wrong = new Verify();
		wrong.setMobile(mobile);
		// The wrong code always differs from the real one: if the server issued 123456 the test
		// sends 654321, and otherwise it sends 123456.
		wrong.setVerifycode(code.equals("123456") ? "654321" : "123456");
		assertEquals(IQ.Type.ERROR, ((IQ) ask(connection, wrong)).getType());

		Verify verify = new Verify();
		verify.setMobile(mobile);
		verify.setVerifycode(code);
		Verify verified = (Verify) ask(connection, verify);
		assertEquals(IQ.Type.RESULT, verified.getType());
		// The Base64 sid decodes to key=value pairs joined by '&', and the value of the first pair
		// is the login sid. For example, "sid=abc&x=y" gives "abc".
		String sid = new String(Base64.decode(verified.getSid())).split("\\&")[0].split("=")[1];
		// SASL login by sid uses an empty password.
		connection.getSASLAuthentication().authenticate(sid, "", resource);
		assertTrue(connection.getSASLAuthentication().isAuthenticated());

		Sid sidRequest = new Sid();
		sidRequest.setTo("im.example");
		// Asking for the sid after login must return the sid that Verify handed out.
		assertEquals(sid, ((Sid) ask(connection, sidRequest)).getSid());
		return connection;
	}

	@Test
	public void registrationByVerificationCode() throws Exception {
		XMPPConnection connection = register("13800000042", "solnora_android_7");
		// The numeric id is given out by the server, so only its form is checked, together with
		// the domain and the chosen resource.
		assertTrue(connection.getUser(), connection.getUser().matches("[0-9]+@im\\.example/solnora_android_7"));
		connection.disconnect(null);
	}

	/**
	 * Two registered numbers: the address book upload recommends the other, check-exist
	 * finds it; a room is made, the other invited and a group message reaches it.
	 */
	@Test
	public void contactsAndGroups() throws Exception {
		XMPPConnection a = register("13800000051", "solnora_android_1");
		XMPPConnection b = register("13800000052", "solnora_android_2");
		// Each id is the local part of the full JID, the text before '@'.
		String idA = a.getUser().substring(0, a.getUser().indexOf('@'));
		String idB = b.getUser().substring(0, b.getUser().indexOf('@'));
		// Listeners are registered before any presence or request is sent, so no early packet is
		// lost.
		BlockingQueue iqsToA = listen(a, Introduce.class);
		BlockingQueue presencesToA = listen(a, Presence.class);
		BlockingQueue presencesToB = listen(b, Presence.class);
		BlockingQueue messagesToA = listen(a);
		BlockingQueue messagesToB = listen(b);
		a.sendPacket(new Presence(Presence.Type.available));
		b.sendPacket(new Presence(Presence.Type.available));

		ContactList book = new ContactList();
		// Bo's number is written with a country code and spaces, yet it must match 13800000052,
		// which b registered. Nobody's number belongs to no user, so exactly one item comes back
		// (checked below).
		book.setContactItems(Arrays.asList(new ContactList.Item[] {new ContactList.Item("Bo", "+86 138 0000 0052"),
			new ContactList.Item("Nobody", "13900000000")}));
		assertEquals(IQ.Type.RESULT, ((IQ) ask(a, book)).getType());
		// The Introduce recommendation is pushed to a as its own IQ, apart from the RESULT that
		// answers the upload.
		Introduce introduce = (Introduce) iqsToA.poll(5, TimeUnit.SECONDS);
		assertNotNull(introduce);
		Introduce.Item friend = (Introduce.Item) introduce.getRosterItems().iterator().next();
		assertEquals(idB + "@im.example", friend.getJid());
		assertEquals("Bo", friend.getName());
		assertEquals(1, introduce.getRosterItems().size());

		CheckExist exist = new CheckExist();
		exist.setType(IQ.Type.GET);
		exist.setPhone("13800000052");
		assertEquals(idB + "@im.example", ((CheckExist) ask(a, exist)).getJid());

		String room = "g42@groupchat.im.example";
		Presence join = new Presence(Presence.Type.available);
		// The join presence goes to room/nick and carries the initial MUC presence extension. The
		// nick is "Al_" followed by a's id.
		join.setTo(room + "/Al_" + idA);
		join.addExtension(new MUCInitialPresence());
		a.sendPacket(join);
		Presence made = (Presence) presencesToA.poll(5, TimeUnit.SECONDS);
		assertNotNull(made);
		// In MUC, status code 201 marks the room as newly created by this join.
		assertEquals("201", ((MUCUser) made.getExtension("http://jabber.org/protocol/muc#user")).getStatus().getCode());

		MUCOwner invite = new MUCOwner();
		invite.setTo(room);
		invite.setType(IQ.Type.SET);
		MUCOwner.Item item = new MUCOwner.Item("owner");
		item.setJid(idB + "@im.example");
		item.setNick("Bo");
		invite.addItem(item);
		assertEquals(IQ.Type.RESULT, ((IQ) ask(a, invite)).getType());
		// b learns of the invitation by a presence from a's occupant JID that gives b the owner
		// affiliation.
		Presence invited = (Presence) presencesToB.poll(5, TimeUnit.SECONDS);
		assertNotNull(invited);
		assertEquals(room + "/Al_" + idA, invited.getFrom());
		assertEquals("owner", ((MUCUser) invited.getExtension("http://jabber.org/protocol/muc#user")).getItem().getAffiliation());

		GroupChatInfo info = new GroupChatInfo();
		info.setTo(room);
		GroupChatInfo.Item group = (GroupChatInfo.Item) ((GroupChatInfo) ask(b, info)).getGroupItems().iterator().next();
		// The member count is "2" once b has been invited: a, who made the room, and b.
		assertEquals("2", group.getNum());

		Message message = new Message();
		message.setType(Message.Type.groupchat);
		message.setTo(room);
		message.setBody("hello group");
		a.sendPacket(message);
		Message got = (Message) messagesToB.poll(5, TimeUnit.SECONDS);
		assertNotNull(got);
		assertEquals("hello group", got.getBody());
		assertEquals(room + "/Al_" + idA, got.getFrom());
		// The sender gets its own group message back as a groupchat message that carries a
		// jabber:x:event extension with the sent flag set.
		Message sent = (Message) messagesToA.poll(5, TimeUnit.SECONDS);
		assertNotNull(sent);
		assertEquals(Message.Type.groupchat, sent.getType());
		assertTrue(((MessageEvent) sent.getExtension("jabber:x:event")).isSent());
		a.disconnect(null);
		b.disconnect(null);
	}

	@Test
	public void positionMessageReachesSecondUser() throws Exception {
		XMPPConnection sender = newConnection();
		sender.connect();
		sender.getSASLAuthentication().authenticate("sid-1001", "", "solnora_android_1");
		XMPPConnection receiver = newConnection();
		receiver.connect();
		// This login uses the SERVICETOKEN mechanism with user 1002's token, while the sender logs
		// in by sid.
		receiver.getSASLAuthentication().authenticate("SERVICETOKEN", "token-1002", "", "solnora_android_2");
		assertTrue(sender.getSASLAuthentication().isAuthenticated());
		assertTrue(receiver.getSASLAuthentication().isAuthenticated());
		assertEquals("1001@im.example/solnora_android_1", sender.getUser());
		BlockingQueue toReceiver = listen(receiver);
		BlockingQueue toSender = listen(sender);
		sender.sendPacket(new Presence(Presence.Type.available));

		Message message = new Message();
		message.setType(Message.Type.chat);
		// The address uses the chat.example domain and not im.example, yet the test expects it to
		// reach user 1002.
		message.setTo("1002@chat.example");
		GeolocPacketExtension geoLoc = new GeolocPacketExtension("data", "solnora-geoloc");
		// The position text holds '&' and '<', so it must survive escaping into XML and parsing
		// back on the receiving side.
		geoLoc.addGeolocItem(new GeolocPacketExtension.Item("31.2", "121.5", "Bund & <river>", ""));
		message.addExtension(geoLoc);
		sender.sendPacket(message);

		Message got = (Message) toReceiver.poll(5, TimeUnit.SECONDS);
		assertNotNull(got);
		// The server must deliver the message with the packet id the sender gave it.
		assertEquals(message.getPacketID(), got.getPacketID());
		assertEquals(Message.Type.chat, got.getType());
		assertEquals("1001@im.example/solnora_android_1", got.getFrom());
		GeolocPacketExtension ext = (GeolocPacketExtension) got.getExtension("data", "solnora-geoloc");
		assertNotNull(ext);
		GeolocPacketExtension.Item item = (GeolocPacketExtension.Item) ext.getGeolocItems().iterator().next();
		assertEquals("31.2", item.getLat());
		assertEquals("121.5", item.getLon());
		assertEquals("Bund & <river>", item.getPosition());

		// The server's receipt comes back to the sender as a message event.
		Message receipt = (Message) toSender.poll(5, TimeUnit.SECONDS);
		assertNotNull(receipt);
		MessageEvent event = (MessageEvent) receipt.getExtension("jabber:x:event");
		assertTrue(event.isSent());
		// The event's packet id ties the receipt to the message that was sent.
		assertEquals(message.getPacketID(), event.getPacketID());

		sender.disconnect(null);
		receiver.disconnect(null);
	}
}
