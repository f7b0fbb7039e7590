/*
 * Keeps a map of contacts, keyed by lower-cased bare address, filled from roster results and
 * pushes that arrive through two packet listeners registered on construction. Changes are sent as
 * roster set requests that block until the server answers. Subscribe presences are answered
 * according to the subscription mode.
 */
package com.welvelix.org.jivesoftware.smack;

import com.welvelix.org.jivesoftware.smack.filter.PacketFilter;
import com.welvelix.org.jivesoftware.smack.filter.PacketIDFilter;
import com.welvelix.org.jivesoftware.smack.packet.IQ;
import com.welvelix.org.jivesoftware.smack.packet.Packet;
import com.welvelix.org.jivesoftware.smack.packet.Presence;
import com.welvelix.org.jivesoftware.smack.packet.RosterPacket;
import com.welvelix.org.jivesoftware.smack.util.StringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The contact list kept by the server. Roster results and pushes update the entries (pushes are
 * acknowledged); subscription requests are answered by the subscription mode. reload asks for the
 * roster from a version; the answer also reaches the app's listeners.
 */
public class Roster {

	/**
	 * accept_all answers a subscribe with subscribed, reject_all answers with unsubscribed, and
	 * manual sends nothing.
	 */
	public static enum SubscriptionMode {
		accept_all, reject_all, manual
	}

	private final Connection connection;
	private final Map entries = new HashMap();
	private SubscriptionMode subscriptionMode = SubscriptionMode.accept_all;

	Roster(Connection connection) {
		this.connection = connection;
		connection.addPacketListener(new PacketListener() {
			public void processPacket(Packet packet) {
				handleRoster((RosterPacket) packet);
			}
		}, new PacketFilter() {
			public boolean accept(Packet packet) {
				return packet instanceof RosterPacket;
			}
		});
		connection.addPacketListener(new PacketListener() {
			public void processPacket(Packet packet) {
				handleSubscribe((Presence) packet);
			}
		}, new PacketFilter() {
			public boolean accept(Packet packet) {
				return packet instanceof Presence && ((Presence) packet).getType() == Presence.Type.subscribe;
			}
		});
	}

	public void setSubscriptionMode(SubscriptionMode subscriptionMode) {
		this.subscriptionMode = subscriptionMode;
	}

	/**
	 * Requests the roster; the server sends only the changes after the given version ("" for all).
	 */
	public void reload(String version) {
		RosterPacket request = new RosterPacket();
		// A null version is sent as "", which asks for the whole roster.
		request.setVersion(version == null ? "" : version);
		connection.sendPacket(request);
	}

	public RosterEntry getEntry(String user) {
		if (user == null) {
			return null;
		}
		synchronized (entries) {
			// Keys are bare and lower-cased, so "Bob@Host/phone" finds the entry stored for
			// "bob@host".
			return (RosterEntry) entries.get(StringUtils.parseBareAddress(user).toLowerCase());
		}
	}

	/**
	 * Adds the contact to the roster and asks for its presence.
	 */
	public void createEntry(String user, String name, String[] groups) throws XMPPException {
		RosterPacket request = new RosterPacket();
		request.setType(IQ.Type.SET);
		request.addRosterItem(new RosterPacket.Item(user, name));
		// The set must succeed before the subscribe is sent; on an error or a timeout nothing more
		// is sent and XMPPException is thrown.
		waitForResult(request);
		Presence subscribe = new Presence(Presence.Type.subscribe);
		subscribe.setTo(user);
		connection.sendPacket(subscribe);
	}

	public void removeEntry(RosterEntry entry) throws XMPPException {
		// A null or unknown entry returns quietly without sending a request.
		if (entry == null || getEntry(entry.getUser()) == null) {
			return;
		}
		RosterPacket request = new RosterPacket();
		request.setType(IQ.Type.SET);
		RosterPacket.Item item = new RosterPacket.Item(entry.getUser(), entry.getName());
		item.setItemType(RosterPacket.ItemType.remove);
		request.addRosterItem(item);
		waitForResult(request);
	}

	private void waitForResult(IQ request) throws XMPPException {
		// The collector is made before sending, so an answer that arrives at once is still caught.
		// It waits connectTimeout ms (15000 by default) and is cancelled whether or not an answer
		// came.
		PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(request.getPacketID()));
		connection.sendPacket(request);
		Packet response = collector.nextResult(connection.getConfiguration().getConnectTimeout());
		collector.cancel();
		if (response == null) {
			throw new XMPPException("No response from the server.");
		}
		if (((IQ) response).getType() == IQ.Type.ERROR) {
			throw new XMPPException(((IQ) response).getError());
		}
	}

	private void handleRoster(RosterPacket packet) {
		// Only results and pushes change entries; get and error roster packets are ignored.
		if (packet.getType() != IQ.Type.RESULT && packet.getType() != IQ.Type.SET) {
			return;
		}
		// A push with a from address is taken only when that address is the own bare address (case
		// ignored); other pushes are ignored and not acknowledged.
		if (packet.getType() == IQ.Type.SET && packet.getFrom() != null) {
			String self = connection.getUser();
			if (self == null || !StringUtils.parseBareAddress(self).equalsIgnoreCase(packet.getFrom())) {
				return;
			}
		}
		synchronized (entries) {
			for (Iterator it = packet.getRosterItems().iterator(); it.hasNext();) {
				RosterPacket.Item item = (RosterPacket.Item) it.next();
				if (item.getUser() == null) {
					continue;
				}
				String key = StringUtils.parseBareAddress(item.getUser()).toLowerCase();
				// An item of type remove deletes its key; any other item replaces the entry.
				if (item.getItemType() == RosterPacket.ItemType.remove) {
					entries.remove(key);
				} else {
					entries.put(key, new RosterEntry(item.getUser(), item.getName(), item.getItemType(),
							item.getItemStatus()));
				}
			}
		}
		// Each accepted push is answered with an empty result carrying its id.
		if (packet.getType() == IQ.Type.SET) {
			IQ ack = new IQ() {
				public String getChildElementXML() {
					return null;
				}
			};
			ack.setPacketID(packet.getPacketID());
			ack.setType(IQ.Type.RESULT);
			connection.sendPacket(ack);
		}
	}

	private void handleSubscribe(Presence presence) {
		Presence answer = null;
		if (subscriptionMode == SubscriptionMode.accept_all) {
			answer = new Presence(Presence.Type.subscribed);
		} else if (subscriptionMode == SubscriptionMode.reject_all) {
			answer = new Presence(Presence.Type.unsubscribed);
		}
		if (answer != null) {
			answer.setTo(presence.getFrom());
			connection.sendPacket(answer);
		}
	}
}
