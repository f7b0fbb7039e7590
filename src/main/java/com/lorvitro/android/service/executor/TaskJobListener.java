/*
 * Adapts a Task to the pool's JobListener: onExecute runs the task's work and onStateChanged
 * passes the state code on, while the other callbacks do nothing.
 */
package com.lorvitro.android.service.executor;

import java.util.TimerTask;

/**
 * description: job listener handing the work of a job to a Task
 */
final class TaskJobListener
    implements JobListener
{
    private Task task = null;

    TaskJobListener(Task task)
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
        task.setState(event);
    }

    public final void onStart()
    {
    }

    public final void onFinish()
    {
    }

    public final void setTimeoutTask(TimerTask timeoutTask)
    {
        // The timer is only handed over; unlike SchedulableTaskListener, nothing here schedules
        // it.
        task.setTimerTask(timeoutTask);
    }
}
