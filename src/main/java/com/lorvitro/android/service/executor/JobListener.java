package com.lorvitro.android.service.executor;

import java.util.TimerTask;

/**
 * description: listener doing the work of a job
 */
public interface JobListener
{

    /**
     * called by the worker thread after it took the job, before onExecute
     */
    public abstract void onPrepare();

    /**
     * called by the worker thread after onPrepare
     */
    public abstract void onExecute();

    /**
     * receive a state code of the job: 0 from the worker before the job is
     * finished, 1 or 2 from the timeout task
     * 
     * @param event
     *            state code of the job
     */
    public abstract void onStateChanged(int event);

    /**
     * called when the job's execute method starts
     */
    public abstract void onStart();

    /**
     * called by the job's execute method when the job was still queued or
     * taken by a worker
     */
    public abstract void onFinish();

    /**
     * set time out task that checks the job when its time is up
     * 
     * @param task
     */
    public abstract void setTimeoutTask(TimerTask task);
}
