package com.welvelix.org.jivesoftware.smackx.muc;

import com.welvelix.org.jivesoftware.smackx.packet.MUCOwner;

/**
 * A room member as listed by the room owner query.
 */
public class Affiliate {

	private String jid;
	private String affiliation;
	private String nick;

	public Affiliate(MUCOwner.Item item) {
		this.jid = item.getJid();
		this.affiliation = item.getAffiliation();
		this.nick = item.getNick();
	}

	public String getJid() {
		return jid;
	}

	public String getNick() {
		return nick;
	}
}
