/*
 * Sends the SMS verification request from the AsyncTask background thread, passing the phone and
 * the code to sendSmsRegisterRequest.
 */
package com.huawei.hotalk.ui.login;

import android.os.AsyncTask;

public final class SmsVerifyAsyncTask extends AsyncTask {
    private AccountSmsCodeLoginActivity activity;

    public SmsVerifyAsyncTask(AccountSmsCodeLoginActivity accountSmsCodeLoginActivity) {
        super();
        this.activity = accountSmsCodeLoginActivity;
    }

    @Override
    protected final Object doInBackground(Object... params) {
        // execute needs the phone first and the code second, both as Strings, or the casts and
        // indexing throw.
        String phone = (String) params[0];
        String authCode = (String) params[1];
        activity.sendSmsRegisterRequest(phone, authCode);
        return null;
    }
}
