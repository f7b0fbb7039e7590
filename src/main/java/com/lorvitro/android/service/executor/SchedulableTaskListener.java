package com.lorvitro.android.service.executor;

import java.util.TimerTask;

/**
 * description: job listener handing the work of a job to a SchedulableTask
 */
final class SchedulableTaskListener
    implements JobListener
{
    private SchedulableTask task = null;

    SchedulableTaskListener(SchedulableTask task)
    {
        this.task = task;
    }

    public final void onPrepare()
    {
    }

    public final void onExecute()
    {
        task.execute();
    }

    public final void onStateChanged(int event)
    {
        task.handleStatus(event);
    }

    public final void onStart()
    {
    }

    public final void onFinish()
    {
    }

    /**
     * the timeout counts from submission, so it is scheduled at once
     */
    public final void setTimeoutTask(TimerTask timeoutTask)
    {
        task.setTimeoutTask(timeoutTask);
        task.resumeTimeout();
    }
}
