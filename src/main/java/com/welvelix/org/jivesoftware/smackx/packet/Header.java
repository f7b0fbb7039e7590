/*
 * Writes one SHIM header as a header element with an escaped name attribute and escaped text
 * content, for use inside HeadersExtension.
 */
package com.welvelix.org.jivesoftware.smackx.packet;

import com.welvelix.org.jivesoftware.smack.packet.PacketExtension;
import com.welvelix.org.jivesoftware.smack.util.StringUtils;

/**
 * One stanza header (SHIM, XEP-0131): a name and a text value.
 */
public class Header implements PacketExtension {

	private String name;
	private String value;

	public Header(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String getElementName() {
		return "header";
	}

	public String getNamespace() {
		return HeadersExtension.NAMESPACE;
	}

	public String toXML() {
		// A null value gives an empty header element rather than the text null.
		return "<header name=\"" + StringUtils.escapeForXML(name) + "\">"
				+ (value == null ? "" : StringUtils.escapeForXML(value)) + "</header>";
	}
}
