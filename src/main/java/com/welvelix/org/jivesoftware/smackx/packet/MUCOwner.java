/*
 * Builds a muc#owner query IQ that holds a list of Items, each with an affiliation and an optional
 * jid, nick and role. Items are added, copied and serialized under the list's lock, and
 * getChildElementXML writes them in the order they were added inside the query element. Affiliate
 * reads jid, affiliation and nick back from these Items.
 */
package com.welvelix.org.jivesoftware.smackx.packet;

import com.welvelix.org.jivesoftware.smack.packet.IQ;
import com.welvelix.org.jivesoftware.smack.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Room owner requests (muc#owner): the owner list of a room, read or set through items.
 */
public class MUCOwner extends IQ {

	public static final String NAMESPACE = "http://jabber.org/protocol/muc#owner";

	private final List items = new ArrayList();

	public void addItem(Item item) {
		synchronized (items) {
			items.add(item);
		}
	}

	public Iterator getItems() {
		synchronized (items) {
			// Returns an iterator over a copy, so adds from other threads do not affect the
			// caller.
			return new ArrayList(items).iterator();
		}
	}

	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<query xmlns=\"").append(NAMESPACE).append("\">");
		synchronized (items) {
			for (int i = 0; i < items.size(); i++) {
				buf.append(((Item) items.get(i)).toXML());
			}
		}
		buf.append("</query>");
		return buf.toString();
	}

	public static class Item {

		private String affiliation;
		private String jid = null;
		private String nick = null;
		private String role = null;

		public Item(String affiliation) {
			this.affiliation = affiliation;
		}

		public String getAffiliation() {
			return affiliation;
		}

		public String getJid() {
			return jid;
		}

		public void setJid(String jid) {
			this.jid = jid;
		}

		public String getNick() {
			return nick;
		}

		public void setNick(String nick) {
			this.nick = nick;
		}

		public void setRole(String role) {
			this.role = role;
		}

		/**
		 * Each attribute appears only when its field is not null; jid and nick are escaped, while
		 * affiliation and role are written as given. Item("owner") with jid "a@x" gives
		 * affiliation="owner" jid="a@x".
		 */
		public String toXML() {
			StringBuilder buf = new StringBuilder();
			buf.append("<item");
			if (affiliation != null) {
				buf.append(" affiliation=\"").append(affiliation).append("\"");
			}
			if (jid != null) {
				buf.append(" jid=\"").append(StringUtils.escapeForXML(jid)).append("\"");
			}
			if (nick != null) {
				buf.append(" nick=\"").append(StringUtils.escapeForXML(nick)).append("\"");
			}
			if (role != null) {
				buf.append(" role=\"").append(role).append("\"");
			}
			buf.append("/>");
			return buf.toString();
		}
	}
}
