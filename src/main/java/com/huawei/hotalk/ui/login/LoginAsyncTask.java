/*
 * Runs AccountLoginSuperActivity.sendRegisterRequest on the AsyncTask background thread, using the
 * first execute argument as the request string.
 */
package com.huawei.hotalk.ui.login;

import android.os.AsyncTask;

public final class LoginAsyncTask extends AsyncTask {

    private AccountLoginSuperActivity activity;

    public LoginAsyncTask(AccountLoginSuperActivity accountLoginSuperActivity) {
        super();
        this.activity = accountLoginSuperActivity;
    }

    @Override
    protected final Object doInBackground(Object... params) {
        // execute must receive at least one argument and the first must be a String, or this
        // throws.
        activity.sendRegisterRequest((String) params[0]);
        return null;
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
    }
}
