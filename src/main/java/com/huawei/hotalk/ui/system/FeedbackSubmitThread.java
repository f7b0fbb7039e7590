/*
 * Runs FeedbackActivity.submitFeedback for the given activity on its own thread once start() is
 * called, which keeps that work off the caller's thread.
 */
package com.huawei.hotalk.ui.system;

final class FeedbackSubmitThread extends Thread {
    private FeedbackActivity activity;

    FeedbackSubmitThread(final FeedbackActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        FeedbackActivity.submitFeedback(activity);
    }
}
