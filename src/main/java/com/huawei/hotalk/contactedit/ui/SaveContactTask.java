package com.huawei.hotalk.contactedit.ui;

import android.net.Uri;

import com.huawei.hotalk.contactedit.util.WeakContextTask;

/**
 * Saves the edited contact off the main thread, then lets the editor finish.
 */
final class SaveContactTask extends WeakContextTask {

    SaveContactTask(EditContactActivity activity) {
        super(activity);
    }

    @Override
    protected Object runInBackground(Object target, Object... params) {
        return ((EditContactActivity) target).saveContact();
    }

    @Override
    protected void afterRun(Object target, Object result) {
        ((EditContactActivity) target).onSaved((Uri) result);
    }
}
