package com.lorvitro.android.service.executor;

import java.util.TimerTask;

/**
 * description: task with pause and resume run by the thread pool
 */
public interface Task
{

    /**
     * do the work, called by the worker thread
     */
    public abstract void execute();

    public abstract void cancel();

    public abstract void pause();

    public abstract void resume();

    /**
     * receive a state code of the job: 0 when the work is done, 1 or 2 on timeout
     * 
     * @param state
     *            state code of the job
     */
    public abstract void setState(int state);

    /**
     * receive the task that times the job out
     * 
     * @param task
     *            timeout task made by the pool
     */
    public abstract void setTimerTask(TimerTask task);
}
