/*
 * Content observer for SMS changes: each change notice starts a new SmsReadThread, so SMS ids are
 * synced off the thread of the Handler given to the constructor.
 */
package com.huawei.hotalk.ui.login;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * 短信内容变化监听
 *
 */
final class SmsInboxObserver extends ContentObserver {
    /**
     * Package-visible so SmsReadThread can reach the activity's handler.
     */
    final AccountSmsCodeLoginActivity activity;

    public SmsInboxObserver(AccountSmsCodeLoginActivity accountSmsCodeLoginActivity, Handler handler) {
        super(handler);
        activity = accountSmsCodeLoginActivity;
    }

    @Override
    public final void onChange(boolean selfChange) {
        super.onChange(selfChange);
        new SmsReadThread(this).start();
    }
}
