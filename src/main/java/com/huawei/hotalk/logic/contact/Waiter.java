/*
 * Blocks the calling thread on a private monitor for up to 60 seconds per await call, or less if
 * that monitor is notified; an interruption is printed and swallowed.
 */
package com.huawei.hotalk.logic.contact;

public final class Waiter {

    private ContactUploader owner;

    Object lock;

    public Waiter(ContactUploader owner) {
        this.owner = owner;
        lock = null;
        lock = new Object();

    }

    public final void await() {

        synchronized (lock) {
            try {
                lock.wait(60000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return;

    }
}
