/*
 * Timer task that posts 1018 to the activity's handler; AccountSmsCodeHandler answers that code by
 * showing layout_tips.
 */
package com.huawei.hotalk.ui.login;

import java.util.TimerTask;

/**
 * 发送Message给Handler最后进行处理的TimerTask
 *
 */
final class TipsTimerTask extends TimerTask {
    private AccountSmsCodeLoginActivity activity;

    TipsTimerTask(AccountSmsCodeLoginActivity accountSmsCodeLoginActivity) {
        super();
        this.activity = accountSmsCodeLoginActivity;
    }

    @Override
    public final void run() {
        activity.handler.sendEmptyMessage(1018);
    }
}
