/*
 * Writes the receivers as one XML element whose name and namespace come from the constructor. The
 * receivers are joined by ";" into a single receivers child, which is left out when none remains.
 */
package com.welvelix.com.solnora.packet;

import com.welvelix.org.jivesoftware.smack.packet.PacketExtension;
import com.welvelix.org.jivesoftware.smack.util.StringUtils;

import java.util.ArrayList;

/**
 * Receivers of a text sent to several people at once: &lt;data xmlns="solnora-mutitxt"&gt;
 * &lt;receivers&gt;a;b&lt;/receivers&gt;&lt;/data&gt;. Null and blank receivers are skipped.
 */
public class BroadCastTxt implements PacketExtension {

	private String elementName;

	private String namespace;

	private ArrayList receivers;

	public BroadCastTxt(String elementName, String namespace) {
		this.elementName = elementName;
		this.namespace = namespace;
		this.receivers = new ArrayList();
	}

	@Override
	public String getElementName() {
		return elementName;
	}

	@Override
	public String getNamespace() {
		return namespace;
	}

	public ArrayList getReceivers() {
		return receivers;
	}

	public void setReceivers(ArrayList receivers) {
		this.receivers = receivers;
	}

	@Override
	public String toXML() {
		StringBuilder builder = new StringBuilder();
		builder.append("<").append(elementName);
		if (namespace != null)
			builder.append(" xmlns=\"").append(namespace).append("\"");
		builder.append(">");
		if (receivers != null) {
			StringBuilder info = new StringBuilder();
			for (Object r : receivers) {
				// Each element is cast to String, so the list must hold strings. The blank test
				// trims the value, but the kept value is written untrimmed: ["a", " ", null, "b"]
				// gives a;b.
				if (r != null && !"".equals(((String) r).trim())) {
					if (info.length() > 0) {
						info.append(";");
					}
					info.append(StringUtils.escapeForXML((String) r));
				}
			}
			// An empty or all-blank list still yields the outer element, with nothing inside it.
			if (info.length() > 0) {
				builder.append("<receivers>").append(info).append("</receivers>");
			}
		}
		builder.append("</").append(elementName).append(">");
		return builder.toString();
	}
}
