/*
 * Builds a query in the groupinfo namespace with one item element per group, giving its jid, name
 * and member count as attributes. The item list is shared by the adder, the reader and the XML
 * writer, and each of them locks on the list itself.
 */
package com.welvelix.org.jivesoftware.smack.packet;

import com.welvelix.org.jivesoftware.smack.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Asks a group room for its name and member count; the result has one item per group.
 */
public class GroupChatInfo extends IQ {

	public static final String NAMESPACE = "solnora:iq:groupinfo";

	/**
	 * The list object is also the lock. Every access in this class synchronizes on it.
	 */
	private final List groupItems = new ArrayList();

	public void addGroupItem(Item item) {
		synchronized (groupItems) {
			groupItems.add(item);
		}
	}

	public Collection getGroupItems() {
		synchronized (groupItems) {
			// Returns a copy taken under the lock, so a caller can iterate it while other threads
			// keep adding items.
			return new ArrayList(groupItems);
		}
	}

	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<query xmlns=\"").append(NAMESPACE).append("\">");
		// Holding the lock for the whole loop keeps size() and get(i) consistent with each other.
		// Null attributes are left out, so an Item with only a jid writes just jid.
		synchronized (groupItems) {
			for (int i = 0; i < groupItems.size(); i++) {
				Item item = (Item) groupItems.get(i);
				buf.append("<item");
				if (item.getJid() != null) {
					buf.append(" jid=\"").append(StringUtils.escapeForXML(item.getJid())).append("\"");
				}
				if (item.getName() != null) {
					buf.append(" name=\"").append(StringUtils.escapeForXML(item.getName())).append("\"");
				}
				if (item.getNum() != null) {
					buf.append(" num=\"").append(StringUtils.escapeForXML(item.getNum())).append("\"");
				}
				buf.append("/>");
			}
		}
		buf.append("</query>");
		return buf.toString();
	}

	public static class Item {

		private String jid;
		private String name;
		private String num;

		public Item(String jid, String name, String num) {
			this.jid = jid;
			this.name = name;
			this.num = num;
		}

		public String getJid() {
			return jid;
		}

		public String getName() {
			return name;
		}

		public String getNum() {
			return num;
		}
	}
}
