/*
 * Builds a location extension whose element name and namespace come from the caller, with an
 * optional jid attribute and a list of Items. Each Item carries lat, lon, position and cid as text
 * and writes them as children of one item element. The item list is guarded by its own lock for
 * adds, copies and serialization.
 */
package com.welvelix.org.jivesoftware.smackx.packet;

import com.welvelix.org.jivesoftware.smack.packet.PacketExtension;
import com.welvelix.org.jivesoftware.smack.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A position sent in a message: &lt;data xmlns="solnora-geoloc"&gt; with items of lat, lon,
 * position and cid. For several receivers they are named in the jid attribute, separated by ";".
 */
public class GeolocPacketExtension implements PacketExtension {

	private String elementName;
	private String namespace;
	private String jid = null;
	private final List geolocItems = new ArrayList();

	public GeolocPacketExtension(String elementName, String namespace) {
		this.elementName = elementName;
		this.namespace = namespace;
	}

	public String getElementName() {
		return elementName;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public void addGeolocItem(Item item) {
		synchronized (geolocItems) {
			geolocItems.add(item);
		}
	}

	public Collection getGeolocItems() {
		synchronized (geolocItems) {
			// Returns a copy so callers can iterate without holding the lock and without seeing
			// later adds.
			return new ArrayList(geolocItems);
		}
	}

	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(elementName).append(" xmlns=\"").append(namespace).append("\"");
		// The jid string is escaped as a single value, so a list such as "a@x;b@x" goes out as one
		// attribute.
		if (jid != null) {
			buf.append(" jid=\"").append(StringUtils.escapeForXML(jid)).append("\"");
		}
		buf.append(">");
		synchronized (geolocItems) {
			for (int i = 0; i < geolocItems.size(); i++) {
				buf.append(((Item) geolocItems.get(i)).toXML());
			}
		}
		buf.append("</").append(elementName).append(">");
		return buf.toString();
	}

	public static class Item {

		private String lat;
		private String lon;
		private String position;
		private String cid;

		public Item(String lat, String lon, String position, String cid) {
			this.lat = lat;
			this.lon = lon;
			this.position = position;
			this.cid = cid;
		}

		public String getLat() {
			return lat;
		}

		public String getLon() {
			return lon;
		}

		public String getPosition() {
			return position;
		}

		public String getCid() {
			return cid;
		}

		public String toXML() {
			StringBuilder buf = new StringBuilder();
			buf.append("<item>");
			appendElement(buf, "lat", lat);
			appendElement(buf, "lon", lon);
			appendElement(buf, "position", position);
			appendElement(buf, "cid", cid);
			buf.append("</item>");
			return buf.toString();
		}

		/**
		 * Null values are skipped rather than written as empty elements; Item("1.5", "2.5", null,
		 * null) gives an item with only lat and lon children.
		 */
		private static void appendElement(StringBuilder buf, String name, String value) {
			if (value != null) {
				buf.append("<").append(name).append(">").append(StringUtils.escapeForXML(value))
						.append("</").append(name).append(">");
			}
		}
	}
}
