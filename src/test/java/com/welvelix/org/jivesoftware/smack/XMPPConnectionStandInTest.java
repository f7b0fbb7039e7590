package com.welvelix.org.jivesoftware.smack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.solnora.standin.ChatServer;
import com.welvelix.org.jivesoftware.smack.filter.PacketFilter;
import com.welvelix.org.jivesoftware.smack.packet.Message;
import com.welvelix.org.jivesoftware.smack.packet.Packet;
import com.welvelix.org.jivesoftware.smack.packet.Presence;
import com.welvelix.org.jivesoftware.smackx.packet.GeolocPacketExtension;
import com.welvelix.org.jivesoftware.smackx.packet.MessageEvent;

import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The client library against the chat server stand-in: two users log in (by sid and by service
 * token), one sends a position message, the other gets it parsed into the app's classes. The
 * transport under J8 (log in) and J29 (send a location).
 */
public class XMPPConnectionStandInTest {

	private ChatServer server;
	private int port;

	@Before
	public void setUp() throws Exception {
		server = new ChatServer();
		server.addUser("1001", "sid-1001", null);
		server.addUser("1002", null, "token-1002");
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
			if (!InetAddress.getByName(host).isLoopbackAddress()) {
				host = "127.0.0.1";
			}
		} catch (Exception e) {
			host = "127.0.0.1";
		}
		ConnectionConfiguration config = new ConnectionConfiguration(host, port, "xmpp.example");
		config.setSASLAuthenticationEnabled(true);
		config.setCompressionEnabled(true);
		config.setReconnectionAllowed(false);
		config.setDebuggerEnabled(false);
		return new XMPPConnection(config);
	}

	private static BlockingQueue listen(Connection connection) {
		final BlockingQueue received = new LinkedBlockingQueue();
		connection.addPacketListener(new PacketListener() {
			public void processPacket(Packet packet) {
				received.add(packet);
			}
		}, new PacketFilter() {
			public boolean accept(Packet packet) {
				return packet instanceof Message;
			}
		});
		return received;
	}

	@Test
	public void positionMessageReachesSecondUser() throws Exception {
		XMPPConnection sender = newConnection();
		sender.connect();
		sender.getSASLAuthentication().authenticate("sid-1001", "", "solnora_android_1");
		XMPPConnection receiver = newConnection();
		receiver.connect();
		receiver.getSASLAuthentication().authenticate("SERVICETOKEN", "token-1002", "", "solnora_android_2");
		assertTrue(sender.getSASLAuthentication().isAuthenticated());
		assertTrue(receiver.getSASLAuthentication().isAuthenticated());
		assertEquals("1001@im.example/solnora_android_1", sender.getUser());
		BlockingQueue toReceiver = listen(receiver);
		BlockingQueue toSender = listen(sender);
		sender.sendPacket(new Presence(Presence.Type.available));

		Message message = new Message();
		message.setType(Message.Type.chat);
		message.setTo("1002@chat.example");
		GeolocPacketExtension geoLoc = new GeolocPacketExtension("data", "solnora-geoloc");
		geoLoc.addGeolocItem(new GeolocPacketExtension.Item("31.2", "121.5", "Bund & <river>", ""));
		message.addExtension(geoLoc);
		sender.sendPacket(message);

		Message got = (Message) toReceiver.poll(5, TimeUnit.SECONDS);
		assertNotNull(got);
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
		assertEquals(message.getPacketID(), event.getPacketID());

		sender.disconnect(null);
		receiver.disconnect(null);
	}
}
