/*
 * Builds an outgoing vCard packet. The constructor creates one VCard and every setter writes
 * straight through to it. getVCard returns that same instance, so setters called afterwards still
 * change the object the caller holds.
 */
package com.huawei.hotalk.iflayer.roster;

import com.welvelix.org.jivesoftware.smack.packet.IQ;
import com.welvelix.org.jivesoftware.smack.util.StringUtils;
import com.welvelix.org.jivesoftware.smackx.packet.VCard;

public final class VCardWrapper {
    private VCard vCard;

    public VCardWrapper() {
        this.vCard = new VCard();
    }

    public final com.welvelix.org.jivesoftware.smackx.packet.VCard getVCard() {
        return this.vCard;
    }

    public final void setFrom(String str) {
        this.vCard.setFrom(str);
    }

    public final void setField(String field, String value) {
        this.vCard.setField(field, value);
    }

    public final void setIqType(IQ.Type type) {
        this.vCard.setType(type);
    }

    public final void setNickName(String str) {
        this.vCard.setNickName(str);
    }

    public final void setVersion(String str) {
        this.vCard.setVer(str);
    }

    public final void setHomePhone(String phoneType, String number) {
        this.vCard.setPhoneHome(phoneType, number);
    }

    public final void setJabberId(String str) {
        this.vCard.setJabberId(str);
    }

    public final void setAvatar(byte[] bArr) {
        this.vCard.setAvatar(bArr);
    }

    public final void setPhoto(String str) {
        this.vCard.setPhoto(str);
    }

    public final void setHomeAddress(String addrField, String value) {
        // This is the only setter that escapes its value for XML: "A&B" is stored as "A&amp;B",
        // and a value that is already escaped is escaped a second time.
        this.vCard.setAddressFieldHome(addrField, StringUtils.escapeForXML(value));
    }

    public final void setOrganization(String str) {
        this.vCard.setOrganization(str);
    }

    public final void setHomeEmail(String str) {
        this.vCard.setEmailHome(str);
    }
}
