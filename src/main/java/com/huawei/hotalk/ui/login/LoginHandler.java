/*
 * Handler that LoginNewFunction registers under HandlerRegistry key 11; message 10030 opens
 * Launcher through the screen's launchActivity, and every other code is ignored.
 */
package com.huawei.hotalk.ui.login;

import android.os.Handler;
import android.os.Message;

import com.huawei.hotalk.ui.homepage.Launcher;

final class LoginHandler extends Handler {

    private LoginNewFunction function;

    LoginHandler(LoginNewFunction accountUserGuideActivity) {
        this.function = accountUserGuideActivity;
    }

    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 10030:
                function.launchActivity(Launcher.class, null, false, 0, true);
                break;
            default:
                break;
        }
    }

}
