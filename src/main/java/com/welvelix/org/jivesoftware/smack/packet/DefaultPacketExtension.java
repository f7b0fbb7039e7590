/*
 * Keeps an unknown extension's simple child elements as name/value pairs and writes them back as
 * one element with the stored name and namespace. setValue, getValue and toXML all hold the
 * object's lock, so reads and the writer never see the map half changed.
 */
package com.welvelix.org.jivesoftware.smack.packet;

import com.welvelix.org.jivesoftware.smack.util.StringUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An extension no provider knows: its simple child elements are kept as name/value pairs.
 */
public class DefaultPacketExtension implements PacketExtension {

	private String elementName;
	private String namespace;
	/**
	 * The LinkedHashMap keeps insertion order, so children are written in the order their keys
	 * were first set. Setting an existing key again keeps its place. It is protected so
	 * MyDefaultPacketExtension works on the same pairs.
	 */
	protected Map map = new LinkedHashMap();

	public DefaultPacketExtension(String elementName, String namespace) {
		this.elementName = elementName;
		this.namespace = namespace;
	}

	public String getElementName() {
		return elementName;
	}

	public String getNamespace() {
		return namespace;
	}

	public synchronized String getValue(String name) {
		return (String) map.get(name);
	}

	public synchronized void setValue(String name, String value) {
		map.put(name, value);
	}

	public synchronized String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(elementName).append(" xmlns=\"").append(namespace).append("\">");
		for (Object key : map.keySet()) {
			String value = (String) map.get(key);
			buf.append("<").append(key).append(">");
			// A null value still gives an empty element, for example key "a" with value null
			// writes <a></a>.
			if (value != null) {
				buf.append(StringUtils.escapeForXML(value));
			}
			buf.append("</").append(key).append(">");
		}
		buf.append("</").append(elementName).append(">");
		return buf.toString();
	}
}
