/*
 * Holds a disco#info query's optional node, identities and feature names, and writes them as one
 * query element. Identities and features each have their own lock, taken for adds and while that
 * list is written, so an add cannot change a list while it is being serialized. The output order
 * is fixed: identities, then features, then the extensions held by the inherited IQ state.
 */
package com.welvelix.org.jivesoftware.smackx.packet;

import com.welvelix.org.jivesoftware.smack.packet.IQ;
import com.welvelix.org.jivesoftware.smack.packet.PacketExtension;
import com.welvelix.org.jivesoftware.smack.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Service discovery info (disco#info): identities, features and any extensions of the query.
 */
public class DiscoverInfo extends IQ {

	public static final String NAMESPACE = "http://jabber.org/protocol/disco#info";

	private String node = null;
	private final List identities = new ArrayList();
	private final List features = new ArrayList();

	public void setNode(String node) {
		this.node = node;
	}

	public void addIdentity(Identity identity) {
		synchronized (identities) {
			identities.add(identity);
		}
	}

	public void addFeature(String feature) {
		synchronized (features) {
			features.add(feature);
		}
	}

	/**
	 * Only one list is locked at a time, so a feature added while the identities are being written
	 * still appears in the output.
	 */
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<query xmlns=\"").append(NAMESPACE).append("\"");
		if (node != null) {
			buf.append(" node=\"").append(StringUtils.escapeForXML(node)).append("\"");
		}
		buf.append(">");
		synchronized (identities) {
			for (int i = 0; i < identities.size(); i++) {
				buf.append(((Identity) identities.get(i)).toXML());
			}
		}
		synchronized (features) {
			for (int i = 0; i < features.size(); i++) {
				buf.append("<feature var=\"").append(StringUtils.escapeForXML((String) features.get(i)))
						.append("\"/>");
			}
		}
		// The extensions come from the IQ superclass and are written inside the query, after the
		// features, each as its own XML.
		List extensions = getExtensions();
		for (int i = 0; i < extensions.size(); i++) {
			buf.append(((PacketExtension) extensions.get(i)).toXML());
		}
		buf.append("</query>");
		return buf.toString();
	}

	public static class Identity {

		private String category;
		private String name;
		private String type = null;

		public Identity(String category, String name) {
			this.category = category;
			this.name = name;
		}

		public void setType(String type) {
			this.type = type;
		}

		/**
		 * Attributes appear only for fields that are not null; Identity("client", null) with type
		 * "pc" gives category="client" type="pc" and no name.
		 */
		public String toXML() {
			StringBuilder buf = new StringBuilder();
			buf.append("<identity");
			if (category != null) {
				buf.append(" category=\"").append(StringUtils.escapeForXML(category)).append("\"");
			}
			if (name != null) {
				buf.append(" name=\"").append(StringUtils.escapeForXML(name)).append("\"");
			}
			if (type != null) {
				buf.append(" type=\"").append(StringUtils.escapeForXML(type)).append("\"");
			}
			buf.append("/>");
			return buf.toString();
		}
	}
}
