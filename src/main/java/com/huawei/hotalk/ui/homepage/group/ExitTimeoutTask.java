/*
 * Timer task that runs when a group exit gets no answer in time: it closes the owner activity's
 * progress dialog and posts 1012346, so the handler shows the failure toast.
 */
package com.huawei.hotalk.ui.homepage.group;

import java.util.TimerTask;

final class ExitTimeoutTask extends TimerTask {
    private ExitGroupListener owner;

    ExitTimeoutTask(ExitGroupListener owner)
    {
        this.owner = owner;
    }

    public final void run()
    {
        if (owner.activity.progressDialog != null && owner.activity.progressDialog.isShowing())
        {
            owner.activity.progressDialog.dismiss();
        }
        owner.activity.handler.sendEmptyMessage(1012346);
    }
}
