/*
 * Handles the outcome of setting the user's name: 2013 for success, 2014 for failure and 2015 for
 * the timeout that RegisterTimeoutTask posts.
 */
package com.huawei.hotalk.ui.login;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.solnora.R;
import com.huawei.hotalk.handler.HandlerRegistry;
import com.huawei.hotalk.util.SolnoRaPrefs;

final class RegisterResultHandler extends Handler {

    private AccountLoginRegisterActivity activity;

    RegisterResultHandler(AccountLoginRegisterActivity accountLoginRegisterActivity) {
        this.activity = accountLoginRegisterActivity;
    }

    @Override
    public final void handleMessage(Message message) {
        // Every message first dismisses the progress dialog and cancels the timeout task, nulling
        // both so a second message finds nothing left to cancel.
        if (activity.progressDialog != null) {
            activity.progressDialog.dismiss();
            activity.progressDialog = null;
        }
        if (activity.timerTask != null) {
            activity.timerTask.cancel();
            activity.timerTask = null;
        }
        switch (message.what) {
            case 2013:
                // On success the name is marked as changed, saved as the nickname, and 10019 is
                // sent to HandlerRegistry key 5.
                AccountLoginRegisterActivity.markNameChanged(activity);
                SolnoRaPrefs.setNickname(activity.name);
                HandlerRegistry.sendEmpty(5, 10019);
                break;
            case 2014:
                Toast.makeText(activity, R.string.login_register_setname_failure, Toast.LENGTH_SHORT).show();
                break;
            case 2015:
                Toast.makeText(activity, R.string.login_register_setname_timeout, Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
        // The screen finishes for every code, unknown ones included, after success as well as
        // failure.
        activity.finish();
    }
}
