package com.welvelix.org.jivesoftware.smack.packet;

/**
 * A child element of a packet, known by its element name and namespace.
 */
public interface PacketExtension {

	public String getElementName();

	public String getNamespace();

	public String toXML();
}
