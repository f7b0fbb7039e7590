package com.huawei.hotalk.ui.invite;

import android.os.AsyncTask;

/**
 * Runs EditMyGroupActivity.loadGroupMembers on a background thread. Every other callback is empty, so
 * nothing is reported back to the UI when it finishes.
 */
public final class EditGroupTask extends AsyncTask<Object, Object, Object> {
    private EditMyGroupActivity activity;

    public EditGroupTask(EditMyGroupActivity activity) {
        this.activity = activity;
    }

    @Override // android.os.AsyncTask
    protected final Object doInBackground(Object... params) {
        EditMyGroupActivity.loadGroupMembers(this.activity);
        return null;
    }

    @Override // android.os.AsyncTask
    protected final void onPreExecute() {
    }

    @Override // android.os.AsyncTask
    protected final void onProgressUpdate(Object... values) {
    }

    @Override // android.os.AsyncTask
    protected final void onPostExecute(Object result) {
    }

    @Override // android.os.AsyncTask
    protected final void onCancelled() {
        super.onCancelled();
    }
}
