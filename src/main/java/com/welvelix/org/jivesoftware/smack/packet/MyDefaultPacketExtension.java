/*
 * Writes an extension as one empty element whose stored pairs become attributes. It uses the
 * parent's insertion-ordered map and lock, so getMyValue and setMyValue share their data with
 * getValue and setValue.
 */
package com.welvelix.org.jivesoftware.smack.packet;

import com.welvelix.org.jivesoftware.smack.util.StringUtils;

/**
 * Like DefaultPacketExtension, but its values are written as attributes, e.g.
 * &lt;x xmlns="roster-vcard" ver="12"/&gt;. Null values are left out.
 */
public class MyDefaultPacketExtension extends DefaultPacketExtension {

	public MyDefaultPacketExtension(String elementName, String namespace) {
		super(elementName, namespace);
	}

	public synchronized String getMyValue(String name) {
		return (String) map.get(name);
	}

	public synchronized void setMyValue(String name, String value) {
		map.put(name, value);
	}

	public synchronized String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(getElementName()).append(" xmlns=\"").append(getNamespace()).append("\"");
		for (Object key : map.keySet()) {
			String value = (String) map.get(key);
			// Null values are skipped, so ver="12" and a null foo give <x xmlns="roster-vcard"
			// ver="12"/>. Each attribute follows the order its key was first set.
			if (value != null) {
				buf.append(" ").append(key).append("=\"").append(StringUtils.escapeForXML(value)).append("\"");
			}
		}
		buf.append("/>");
		return buf.toString();
	}
}
