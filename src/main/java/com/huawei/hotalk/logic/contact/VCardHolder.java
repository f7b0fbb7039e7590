/*
 * Bundles a VCard with the pending id from LocalContactUpdater so both travel to UpdateHandler as
 * one Message object.
 */
package com.huawei.hotalk.logic.contact;

import com.welvelix.org.jivesoftware.smackx.packet.VCard;

public final class VCardHolder {
	private LocalContactUpdater updater;
	private VCard vcard;
	int pendingId;

	public VCardHolder(LocalContactUpdater updater) {
		this.updater = updater;
		vcard = null;
		pendingId = 0;
	}

	final VCard getVcard() {
		return vcard;
	}

	final void setVcard(VCard vcard) {
		this.vcard = vcard;
	}
}
