/*
 * Holds a media extension with an element name and namespace given by the caller, and one ordered
 * list that mixes Item and Info objects. An Item describes a file by cid, type and optional jid,
 * written as a bob element inside an item element. An Info block carries optional remark and time
 * text. The single list keeps the order of adding, so toXML writes the children in the order they
 * were added, and each add, copy and write takes the list's lock.
 */
package com.welvelix.org.jivesoftware.smackx.packet;

import com.welvelix.org.jivesoftware.smack.packet.PacketExtension;
import com.welvelix.org.jivesoftware.smack.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A received media message: &lt;data xmlns="solnora-multimedia"&gt; holding items (a bob with
 * the file's cid and mime type) and info blocks (remark, time), in document order. The sent form
 * is MultiMediaPacketEx.
 */
public class MultiMediaPacketExtension implements PacketExtension {

	private String elementName;
	private String namespace;
	private final List multiMediaItems = new ArrayList();

	public MultiMediaPacketExtension(String elementName, String namespace) {
		this.elementName = elementName;
		this.namespace = namespace;
	}

	public String getElementName() {
		return elementName;
	}

	public String getNamespace() {
		return namespace;
	}

	/**
	 * item is an Item or an Info.
	 */
	public void addMultiMediaItems(Object item) {
		synchronized (multiMediaItems) {
			multiMediaItems.add(item);
		}
	}

	public Collection getMultiMediaItems() {
		synchronized (multiMediaItems) {
			return new ArrayList(multiMediaItems);
		}
	}

	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(elementName).append(" xmlns=\"").append(namespace).append("\">");
		synchronized (multiMediaItems) {
			for (int i = 0; i < multiMediaItems.size(); i++) {
				// Objects that are neither an Item nor an Info are skipped without notice, so
				// adding anything else does not change the output.
				Object item = multiMediaItems.get(i);
				if (item instanceof Item) {
					buf.append(((Item) item).toXML());
				} else if (item instanceof Info) {
					buf.append(((Info) item).toXML());
				}
			}
		}
		buf.append("</").append(elementName).append(">");
		return buf.toString();
	}

	public static class Item {

		private String cid;
		private String type;
		private String jid = null;

		public Item(String cid, String type) {
			this.cid = cid;
			this.type = type;
		}

		public String getCid() {
			return cid;
		}

		public String getType() {
			return type;
		}

		public String getJid() {
			return jid;
		}

		public void setJid(String jid) {
			this.jid = jid;
		}

		public String toXML() {
			StringBuilder buf = new StringBuilder();
			// Each bob element is nested in its own item element; Item("c1", "image/png") gives an
			// item holding a bob with cid="c1" type="image/png".
			buf.append("<item><bob");
			if (cid != null) {
				buf.append(" cid=\"").append(StringUtils.escapeForXML(cid)).append("\"");
			}
			if (type != null) {
				buf.append(" type=\"").append(StringUtils.escapeForXML(type)).append("\"");
			}
			if (jid != null) {
				buf.append(" jid=\"").append(StringUtils.escapeForXML(jid)).append("\"");
			}
			buf.append("/></item>");
			return buf.toString();
		}
	}

	public static class Info {

		private String remark = null;
		private String time = null;

		public Info() {
		}

		public String getRemark() {
			return remark;
		}

		public void setRemark(String remark) {
			this.remark = remark;
		}

		public String getTime() {
			return time;
		}

		public void setTime(String time) {
			this.time = time;
		}

		public String toXML() {
			StringBuilder buf = new StringBuilder();
			// An Info with neither field set still writes an empty info element.
			buf.append("<info>");
			if (remark != null) {
				buf.append("<remark>").append(StringUtils.escapeForXML(remark)).append("</remark>");
			}
			if (time != null) {
				buf.append("<time>").append(StringUtils.escapeForXML(time)).append("</time>");
			}
			buf.append("</info>");
			return buf.toString();
		}
	}
}
