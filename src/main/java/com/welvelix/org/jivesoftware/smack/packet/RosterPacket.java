/*
 * Builds a jabber:iq:roster query with an optional ver attribute and one item element per roster
 * entry. Each item writes its own attributes. The item list is locked on itself when adding,
 * copying and writing, so the writer sees whole items.
 */
package com.welvelix.org.jivesoftware.smack.packet;

import com.welvelix.org.jivesoftware.smack.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * jabber:iq:roster. Items carry this server's py/apy (full and short pinyin of the name) and the
 * query a version.
 */
public class RosterPacket extends IQ {

	private final List rosterItems = new ArrayList();
	/**
	 * Left null, no ver attribute is written.
	 */
	private String version = null;

	public void addRosterItem(Item item) {
		synchronized (rosterItems) {
			rosterItems.add(item);
		}
	}

	public Collection getRosterItems() {
		synchronized (rosterItems) {
			// Returns a read-only copy. Calling add on it throws, and later additions to the
			// packet do not show up in it.
			return Collections.unmodifiableList(new ArrayList(rosterItems));
		}
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<query xmlns=\"jabber:iq:roster\"");
		if (version != null) {
			buf.append(" ver=\"").append(StringUtils.escapeForXML(version)).append("\"");
		}
		buf.append(">");
		synchronized (rosterItems) {
			for (int i = 0; i < rosterItems.size(); i++) {
				buf.append(((Item) rosterItems.get(i)).toXML());
			}
		}
		buf.append("</query>");
		return buf.toString();
	}

	/**
	 * One roster entry. user and name are fixed at construction, and the other four fields are
	 * optional and left out of the XML while null.
	 */
	public static class Item {

		private String user;
		private String name;
		private ItemType itemType = null;
		private ItemStatus itemStatus = null;
		private String py = null;
		private String apy = null;

		public Item(String user, String name) {
			this.user = user;
			this.name = name;
		}

		public String getUser() {
			return user;
		}

		public String getName() {
			return name;
		}

		public ItemType getItemType() {
			return itemType;
		}

		public void setItemType(ItemType itemType) {
			this.itemType = itemType;
		}

		public ItemStatus getItemStatus() {
			return itemStatus;
		}

		public void setItemStatus(ItemStatus itemStatus) {
			this.itemStatus = itemStatus;
		}

		public String getPy() {
			return py;
		}

		public void setPy(String py) {
			this.py = py;
		}

		public String getApy() {
			return apy;
		}

		public void setApy(String apy) {
			this.apy = apy;
		}

		public String toXML() {
			StringBuilder buf = new StringBuilder();
			// The jid attribute is always written first. name, subscription, ask, py and apy
			// follow only when non-null.
			buf.append("<item jid=\"").append(StringUtils.escapeForXML(user)).append("\"");
			if (name != null) {
				buf.append(" name=\"").append(StringUtils.escapeForXML(name)).append("\"");
			}
			if (itemType != null) {
				// The enum's name is the attribute value, so both writes subscription="both".
				buf.append(" subscription=\"").append(itemType).append("\"");
			}
			if (itemStatus != null) {
				buf.append(" ask=\"").append(itemStatus).append("\"");
			}
			if (py != null) {
				buf.append(" py=\"").append(StringUtils.escapeForXML(py)).append("\"");
			}
			if (apy != null) {
				buf.append(" apy=\"").append(StringUtils.escapeForXML(apy)).append("\"");
			}
			buf.append("/>");
			return buf.toString();
		}
	}

	public static enum ItemType {
		none, to, from, both, remove;

		public static ItemType fromString(String value) {
			for (ItemType t : values()) {
				if (t.name().equals(value)) {
					return t;
				}
			}
			// Unknown or null values fall back to none, and the match is case-sensitive.
			return none;
		}
	}

	/**
	 * The ask attribute: a request sent and not yet answered.
	 */
	public static enum ItemStatus {
		subscribe, unsubscribe;

		public static ItemStatus fromString(String value) {
			for (ItemStatus s : values()) {
				if (s.name().equals(value)) {
					return s;
				}
			}
			// Unknown or null values give null, so the item then writes no ask attribute.
			return null;
		}
	}
}
