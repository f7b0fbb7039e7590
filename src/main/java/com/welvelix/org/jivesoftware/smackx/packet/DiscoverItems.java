/*
 * Holds a disco#items query: an optional node and a list of items, each naming a JID with optional
 * name, node, action and num attributes. Items are added and read under the list's lock. getItems
 * returns an iterator over a copy, so a caller can walk it while other threads keep adding.
 * getChildElementXML writes the items in the order they were added.
 */
package com.welvelix.org.jivesoftware.smackx.packet;

import com.welvelix.org.jivesoftware.smack.packet.IQ;
import com.welvelix.org.jivesoftware.smack.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Service discovery items (disco#items). The group service lists its rooms here, each with this
 * server's member count (num).
 */
public class DiscoverItems extends IQ {

	public static final String NAMESPACE = "http://jabber.org/protocol/disco#items";

	private String node = null;
	private final List items = new ArrayList();

	public String getNode() {
		return node;
	}

	public void setNode(String node) {
		this.node = node;
	}

	public void addItem(Item item) {
		synchronized (items) {
			items.add(item);
		}
	}

	public Iterator getItems() {
		synchronized (items) {
			// Because the copy is taken under the lock, the returned iterator never sees later
			// adds, and removing through it leaves this packet unchanged.
			return new ArrayList(items).iterator();
		}
	}

	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<query xmlns=\"").append(NAMESPACE).append("\"");
		if (node != null) {
			buf.append(" node=\"").append(StringUtils.escapeForXML(node)).append("\"");
		}
		buf.append(">");
		synchronized (items) {
			for (int i = 0; i < items.size(); i++) {
				buf.append(((Item) items.get(i)).toXML());
			}
		}
		buf.append("</query>");
		return buf.toString();
	}

	public static class Item {

		private String entityID;
		private String name = null;
		private String node = null;
		private String action = null;
		private String num = null;

		public Item(String entityID) {
			this.entityID = entityID;
		}

		public String getEntityID() {
			return entityID;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getNode() {
			return node;
		}

		public void setNode(String node) {
			this.node = node;
		}

		public String getAction() {
			return action;
		}

		public void setAction(String action) {
			this.action = action;
		}

		public String getNum() {
			return num;
		}

		public void setNum(String num) {
			this.num = num;
		}

		public String toXML() {
			StringBuilder buf = new StringBuilder();
			// The jid attribute is written every time, so entityID is expected to be set; the
			// other four attributes appear only when they are not null. Item("room@conf") with num
			// "3" gives an item with only jid and num.
			buf.append("<item jid=\"").append(StringUtils.escapeForXML(entityID)).append("\"");
			if (name != null) {
				buf.append(" name=\"").append(StringUtils.escapeForXML(name)).append("\"");
			}
			if (node != null) {
				buf.append(" node=\"").append(StringUtils.escapeForXML(node)).append("\"");
			}
			if (action != null) {
				buf.append(" action=\"").append(StringUtils.escapeForXML(action)).append("\"");
			}
			if (num != null) {
				buf.append(" num=\"").append(StringUtils.escapeForXML(num)).append("\"");
			}
			buf.append("/>");
			return buf.toString();
		}
	}
}
