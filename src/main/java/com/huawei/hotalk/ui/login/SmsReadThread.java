/*
 * Background thread that syncs SMS ids, then posts 4001, which AccountSmsCodeHandler routes to
 * checkIncomingAuthCode.
 */
package com.huawei.hotalk.ui.login;

final class SmsReadThread extends Thread {

    private SmsInboxObserver observer;

    SmsReadThread(SmsInboxObserver smsInboxObserver) {
        super();
        this.observer = smsInboxObserver;
    }

    @Override
    public final void run() {
        AccountSmsCodeLoginActivity.syncSmsIds();
        observer.activity.handler.sendEmptyMessage(4001);
    }
}
