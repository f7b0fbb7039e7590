/*
 * Builds the file-delivery SET request inside a query in the deliverfile namespace. It holds three
 * optional text children, then one file element per added FileItem and one item element per added
 * ReceiverItem. Callers set fields and add items before toXML asks for the child element. Nothing
 * here reads a result back.
 */
package com.welvelix.org.jivesoftware.smack.packet;

import com.welvelix.org.jivesoftware.smack.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands uploaded files to the server for delivery to receivers. The result names a sendid and
 * one receiver item per delivered copy.
 */
public class DeliverFile extends IQ {

	public static final String NAMESPACE = "solnora:iq:deliverfile";

	private String receivers = null;
	private String nsp_sid = null;
	private String sendid = null;
	/**
	 * Both lists are final and start empty. With no items added, the query holds only the text
	 * children that are set.
	 */
	private final List fileItems = new ArrayList();
	private final List receiverItems = new ArrayList();

	public DeliverFile() {
		setType(IQ.Type.SET);
	}

	public void setReceivers(String receivers) {
		this.receivers = receivers;
	}

	public void setNsp_sid(String nsp_sid) {
		this.nsp_sid = nsp_sid;
	}

	public void setSendid(String sendid) {
		this.sendid = sendid;
	}

	public void addFileItem(FileItem item) {
		fileItems.add(item);
	}

	public void addReceiverItem(ReceiverItem item) {
		receiverItems.add(item);
	}

	/**
	 * The output order is fixed: receivers, nsp_sid and sendid, then every file element, then
	 * every receiver item. A null text field is skipped entirely and is not written as an empty
	 * element.
	 */
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<query xmlns=\"").append(NAMESPACE).append("\">");
		if (receivers != null) {
			buf.append("<receivers>").append(StringUtils.escapeForXML(receivers)).append("</receivers>");
		}
		if (nsp_sid != null) {
			buf.append("<nsp_sid>").append(StringUtils.escapeForXML(nsp_sid)).append("</nsp_sid>");
		}
		if (sendid != null) {
			buf.append("<sendid>").append(StringUtils.escapeForXML(sendid)).append("</sendid>");
		}
		for (int i = 0; i < fileItems.size(); i++) {
			buf.append(((FileItem) fileItems.get(i)).toXML());
		}
		// A receiver item gets only its non-null attributes, so ReceiverItem(null, null) writes a
		// bare <item/>.
		for (int i = 0; i < receiverItems.size(); i++) {
			ReceiverItem item = (ReceiverItem) receiverItems.get(i);
			buf.append("<item");
			if (item.getUid() != null) {
				buf.append(" uid=\"").append(StringUtils.escapeForXML(item.getUid())).append("\"");
			}
			if (item.getId() != null) {
				buf.append(" id=\"").append(StringUtils.escapeForXML(item.getId())).append("\"");
			}
			buf.append("/>");
		}
		buf.append("</query>");
		return buf.toString();
	}

	public static class FileItem {

		private String name;
		private String id;
		private String type;
		private String url;
		private String size;

		public FileItem(String name, String id, String type, String url, String size) {
			this.name = name;
			this.id = id;
			this.type = type;
			this.url = url;
			this.size = size;
		}

		public String toXML() {
			StringBuilder buf = new StringBuilder();
			buf.append("<file");
			appendAttr(buf, "name", name);
			appendAttr(buf, "id", id);
			appendAttr(buf, "type", type);
			appendAttr(buf, "url", url);
			appendAttr(buf, "size", size);
			buf.append("/>");
			return buf.toString();
		}

		/**
		 * Writes nothing for a null value. Any other value is escaped before it goes between the
		 * quotes.
		 */
		private static void appendAttr(StringBuilder buf, String name, String value) {
			if (value != null) {
				buf.append(" ").append(name).append("=\"").append(StringUtils.escapeForXML(value)).append("\"");
			}
		}
	}

	public static class ReceiverItem {

		private String uid;
		private String id;

		public ReceiverItem(String uid, String id) {
			this.uid = uid;
			this.id = id;
		}

		public String getUid() {
			return uid;
		}

		public String getId() {
			return id;
		}
	}
}
