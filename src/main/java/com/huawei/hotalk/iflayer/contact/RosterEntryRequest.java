/*
 * Carries the user and nickname for a new roster entry. RosterHandler code 5 passes both to
 * createEntry with no groups.
 */
package com.huawei.hotalk.iflayer.contact;

final class RosterEntryRequest {
    public String nickName;
    private ContactManagerImpl owner;
    public String user;

    public RosterEntryRequest(ContactManagerImpl contactManagerImpl, String str, String str2) {
        this.owner = contactManagerImpl;
        this.user = str;
        this.nickName = str2;
    }
}
