/*
 * Runs BroadcastMemberActivity.loadMembers for the given activity on the AsyncTask background
 * thread and returns null. The pre-execute, progress and post-execute hooks are empty, so this
 * task does no UI-thread work of its own once the load ends.
 */
package com.huawei.hotalk.ui.chat.broadcastChat;

import android.os.AsyncTask;

public final class MemberLoadTask extends AsyncTask<Object, Object, Object> {

    private BroadcastMemberActivity activity;

    public MemberLoadTask(BroadcastMemberActivity activity) {
        this.activity = activity;
    }

    @Override
    protected final Object doInBackground(Object... params) {
        BroadcastMemberActivity.loadMembers(this.activity);
        return null;
    }

    @Override
    protected final void onPostExecute(Object result) {

    }

    @Override
    protected final void onPreExecute() {

    }

    @Override
    protected final void onProgressUpdate(Object... values) {

    }

    @Override
    protected final void onCancelled() {
        super.onCancelled();
    }
}
