/*
 * Builds a recommend element listing recommended contacts, with one item element per Item and up
 * to six attributes on each. The list is locked on itself for adding, copying and writing, so the
 * writer never sees a half-added item.
 */
package com.welvelix.org.jivesoftware.smack.packet;

import com.welvelix.org.jivesoftware.smack.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Friends the server recommends (&lt;recommend/&gt;), with status, contact time and pinyin.
 */
public class Introduce extends IQ {

	public static final String NAMESPACE = "solnora:iq:recommend";

	/**
	 * The list is final and serves as the lock for every method that touches it.
	 */
	private final List rosterItems = new ArrayList();

	public void addRosterItem(Item item) {
		synchronized (rosterItems) {
			rosterItems.add(item);
		}
	}

	/**
	 * Returns a copy made under the lock. Changing the copy does not change the packet.
	 */
	public Collection getRosterItems() {
		synchronized (rosterItems) {
			return new ArrayList(rosterItems);
		}
	}

	/**
	 * The child element is named recommend, not query. Each item's attributes follow the fixed
	 * order jid, name, status, ct, py, apy.
	 */
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<recommend xmlns=\"").append(NAMESPACE).append("\">");
		synchronized (rosterItems) {
			for (int i = 0; i < rosterItems.size(); i++) {
				Item item = (Item) rosterItems.get(i);
				buf.append("<item");
				appendAttr(buf, "jid", item.getJid());
				appendAttr(buf, "name", item.getName());
				appendAttr(buf, "status", item.getStatus());
				appendAttr(buf, "ct", item.getCt());
				appendAttr(buf, "py", item.getPy());
				appendAttr(buf, "apy", item.getApy());
				buf.append("/>");
			}
		}
		buf.append("</recommend>");
		return buf.toString();
	}

	/**
	 * Null values are dropped, so Item("a@b", null, null, null, null, null) writes <item
	 * jid="a@b"/>. Other values are escaped first.
	 */
	private static void appendAttr(StringBuilder buf, String name, String value) {
		if (value != null) {
			buf.append(" ").append(name).append("=\"").append(StringUtils.escapeForXML(value)).append("\"");
		}
	}

	public static class Item {

		private String jid;
		private String name;
		private String status;
		private String ct;
		private String py;
		private String apy;

		public Item(String jid, String name, String status, String ct, String py, String apy) {
			this.jid = jid;
			this.name = name;
			this.status = status;
			this.ct = ct;
			this.py = py;
			this.apy = apy;
		}

		public String getJid() {
			return jid;
		}

		public String getName() {
			return name;
		}

		public String getStatus() {
			return status;
		}

		public String getCt() {
			return ct;
		}

		public String getPy() {
			return py;
		}

		public String getApy() {
			return apy;
		}
	}
}
