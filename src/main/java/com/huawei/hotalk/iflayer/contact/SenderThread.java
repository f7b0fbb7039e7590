/*
 * Background loop that serves the owner's pendingRequests list one head per wakeup. Holding
 * owner.lock, it reads the first QueuedRequest without removing it and calls owner.getVcard with
 * its account and type, then waits on the same lock. Another thread must change the list and
 * notify the lock to drive the next pass. The loop never exits.
 */
package com.huawei.hotalk.iflayer.contact;

import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.util.StringUtil;

final class SenderThread extends Thread {
    private ContactManagerImpl owner;

    SenderThread(ContactManagerImpl contactManagerImpl) {
        super();
        this.owner = contactManagerImpl;
    }

    @Override
    public final void run() {
        while (true) {
            synchronized (this.owner.lock) {
                if (this.owner.pendingRequests != null && this.owner.pendingRequests.size() > 0) {
                    QueuedRequest queuedRequest = (QueuedRequest) this.owner.pendingRequests.get(0);
                    if (queuedRequest != null) {
                        if (GlobalState.sessionEstablished) {
                            this.owner.getVcard(queuedRequest.account, queuedRequest.type);
                        } else {
                            // Without a session, a request for the own account is queued in front first
                            if (!StringUtil.parseUserName(queuedRequest.account).equals(GlobalState.solnoraId)) {
                                // The own-account request goes in at index 0 so a later pass sees
                                // it first, yet this pass still fetches the head that was read
                                // earlier.
                                this.owner.pendingRequests.add(0,
                                        new QueuedRequest(this.owner,
                                        new StringBuilder(String.valueOf(GlobalState.solnoraId)).append("@").append(
                                        "cn.im.example").toString(), 1));
                            }
                            this.owner.getVcard(queuedRequest.account, queuedRequest.type);
                        }
                    }
                }
                try {
                    // wait releases the lock until a notify arrives; an interruption is only
                    // printed, and the loop goes on.
                    this.owner.lock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
