/*
 * Carries the jabber:x:event flags for one message, plus the id of the message they refer to. Each
 * flag is a plain boolean that starts as false, and toXML turns each true flag into an empty child
 * element.
 */
package com.welvelix.org.jivesoftware.smackx.packet;

import com.welvelix.org.jivesoftware.smack.packet.PacketExtension;
import com.welvelix.org.jivesoftware.smack.util.StringUtils;

/**
 * Message events (jabber:x:event) for the message named by the id: this server adds "sent", the
 * acknowledgement that it took the message.
 */
public class MessageEvent implements PacketExtension {

	private String packetID = null;
	private boolean offline = false;
	private boolean composing = false;
	private boolean delivered = false;
	private boolean displayed = false;
	private boolean sent = false;

	public String getElementName() {
		return "x";
	}

	public String getNamespace() {
		return "jabber:x:event";
	}

	public String getPacketID() {
		return packetID;
	}

	public void setPacketID(String packetID) {
		this.packetID = packetID;
	}

	public boolean isOffline() {
		return offline;
	}

	public void setOffline(boolean offline) {
		this.offline = offline;
	}

	public boolean isComposing() {
		return composing;
	}

	public void setComposing(boolean composing) {
		this.composing = composing;
	}

	public boolean isDelivered() {
		return delivered;
	}

	public void setDelivered(boolean delivered) {
		this.delivered = delivered;
	}

	public boolean isDisplayed() {
		return displayed;
	}

	public void setDisplayed(boolean displayed) {
		this.displayed = displayed;
	}

	public boolean isSent() {
		return sent;
	}

	public void setSent(boolean sent) {
		this.sent = sent;
	}

	/**
	 * Children are written in a fixed order: offline, composing, delivered, displayed, sent, then
	 * id. With setSent(true) and setPacketID("m1") the output holds only sent, followed by an id
	 * element with the text m1; with nothing set it is an empty x element.
	 */
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<x xmlns=\"jabber:x:event\">");
		if (offline) {
			buf.append("<offline/>");
		}
		if (composing) {
			buf.append("<composing/>");
		}
		if (delivered) {
			buf.append("<delivered/>");
		}
		if (displayed) {
			buf.append("<displayed/>");
		}
		if (sent) {
			buf.append("<sent/>");
		}
		if (packetID != null) {
			buf.append("<id>").append(StringUtils.escapeForXML(packetID)).append("</id>");
		}
		buf.append("</x>");
		return buf.toString();
	}
}
