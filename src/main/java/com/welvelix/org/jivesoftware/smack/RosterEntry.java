/*
 * Holds one roster contact as built by Roster from a roster item; only the address and the display
 * name are readable, and the item type and status are stored with them.
 */
package com.welvelix.org.jivesoftware.smack;

import com.welvelix.org.jivesoftware.smack.packet.RosterPacket;

/**
 * One contact of the roster.
 */
public class RosterEntry {

	private String user;
	private String name;
	private RosterPacket.ItemType type;
	private RosterPacket.ItemStatus status;

	RosterEntry(String user, String name, RosterPacket.ItemType type, RosterPacket.ItemStatus status) {
		this.user = user;
		this.name = name;
		this.type = type;
		this.status = status;
	}

	public String getUser() {
		return user;
	}

	public String getName() {
		return name;
	}

}
