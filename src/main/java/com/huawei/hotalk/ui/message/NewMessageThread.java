/*
 * Runs NewMessageActivity.send2 on its own thread once start is called, off the caller's thread.
 */
package com.huawei.hotalk.ui.message;

public final class NewMessageThread extends Thread {
    
    private NewMessageActivity activity;
    
    public NewMessageThread(NewMessageActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.send2();
    }

}
