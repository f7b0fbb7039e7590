package com.lorvitro.android.service.executor;

import java.util.TimerTask;

/**
 * description: task run by the thread pool; HttpTask implements it
 */
public interface SchedulableTask
{

    /**
     * keep the task that times the job out
     * 
     * @param task
     *            timeout task made by the pool
     */
    public abstract void setTimeoutTask(TimerTask task);

    /**
     * schedule the timeout task kept by setTimeoutTask
     */
    public abstract void resumeTimeout();

    /**
     * do the work, called by the worker thread
     */
    public abstract void execute();

    /**
     * receive a state code of the job: 0 when the work is done, 1 or 2 on timeout
     * 
     * @param status
     *            state code of the job
     */
    public abstract void handleStatus(int status);
}
