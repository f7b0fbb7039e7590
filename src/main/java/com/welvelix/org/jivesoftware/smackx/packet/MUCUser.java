/*
 * Holds up to three optional parts of a muc#user extension: an occupant Item, a Status code and a
 * Destroy notice. toXML writes whichever parts are set, in that fixed order, inside one x element;
 * with none set it gives an empty x element. The nested classes only carry values, so all of the
 * XML layout lives in toXML.
 */
package com.welvelix.org.jivesoftware.smackx.packet;

import com.welvelix.org.jivesoftware.smack.packet.PacketExtension;
import com.welvelix.org.jivesoftware.smack.util.StringUtils;

/**
 * Room occupant information on presences (muc#user): the member item, a status code and a
 * room destruction notice.
 */
public class MUCUser implements PacketExtension {

	public static final String NAMESPACE = "http://jabber.org/protocol/muc#user";

	private Item item = null;
	private Status status = null;
	private Destroy destroy = null;

	public String getElementName() {
		return "x";
	}

	public String getNamespace() {
		return NAMESPACE;
	}

	public Item getItem() {
		return item;
	}

	public void setItem(Item item) {
		this.item = item;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public Destroy getDestroy() {
		return destroy;
	}

	public void setDestroy(Destroy destroy) {
		this.destroy = destroy;
	}

	/**
	 * Item attributes are written in the order affiliation, jid, nick, role, each only when not
	 * null; Item("member", "participant") with nick "bob" gives affiliation="member" nick="bob"
	 * role="participant".
	 */
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<x xmlns=\"").append(NAMESPACE).append("\">");
		if (item != null) {
			buf.append("<item");
			if (item.getAffiliation() != null) {
				buf.append(" affiliation=\"").append(item.getAffiliation()).append("\"");
			}
			if (item.getJid() != null) {
				buf.append(" jid=\"").append(StringUtils.escapeForXML(item.getJid())).append("\"");
			}
			if (item.getNick() != null) {
				buf.append(" nick=\"").append(StringUtils.escapeForXML(item.getNick())).append("\"");
			}
			if (item.getRole() != null) {
				buf.append(" role=\"").append(item.getRole()).append("\"");
			}
			buf.append("/>");
		}
		if (status != null) {
			// The code is written as given, so Status("110") becomes a status element with
			// code="110".
			buf.append("<status code=\"").append(status.getCode()).append("\"/>");
		}
		if (destroy != null) {
			buf.append("<destroy");
			// A Destroy whose jid is null still writes an empty destroy element.
			if (destroy.getJid() != null) {
				buf.append(" jid=\"").append(StringUtils.escapeForXML(destroy.getJid())).append("\"");
			}
			buf.append("/>");
		}
		buf.append("</x>");
		return buf.toString();
	}

	public static class Item {

		private String affiliation;
		private String role;
		private String jid = null;
		private String nick = null;

		public Item(String affiliation, String role) {
			this.affiliation = affiliation;
			this.role = role;
		}

		public String getAffiliation() {
			return affiliation;
		}

		public String getRole() {
			return role;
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
	}

	public static class Status {

		private String code;

		public Status(String code) {
			this.code = code;
		}

		public String getCode() {
			return code;
		}
	}

	public static class Destroy {

		private String jid;

		public Destroy(String jid) {
			this.jid = jid;
		}

		public String getJid() {
			return jid;
		}
	}
}
