/*
 * Timer task that, when it fires, posts 2015 to AccountLoginRegisterActivity's handler, the code
 * RegisterResultHandler treats as a timeout.
 */
package com.huawei.hotalk.ui.login;

import java.util.TimerTask;

final class RegisterTimeoutTask extends TimerTask {
    private AccountLoginRegisterActivity activity;

    RegisterTimeoutTask(AccountLoginRegisterActivity accountLoginRegisterActivity) {
        super();
        this.activity = accountLoginRegisterActivity;
    }

    @Override
    public final void run() {
        activity.handler.sendEmptyMessage(2015);
    }

}
