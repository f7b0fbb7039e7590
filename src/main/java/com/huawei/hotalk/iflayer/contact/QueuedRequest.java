/*
 * Holds an account and request type waiting in the owner's queue. SenderThread reads both from the
 * head of the list.
 */
package com.huawei.hotalk.iflayer.contact;

final class QueuedRequest {
    public String account;
    private ContactManagerImpl owner;
    public int type;

    public QueuedRequest(ContactManagerImpl contactManagerImpl, String str, int i) {
        this.owner = contactManagerImpl;
        this.account = str;
        this.type = i;
    }
}
