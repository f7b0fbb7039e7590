package com.lorvitro.android.service.executor;

import java.util.TimerTask;

/**
 * description: task handling the timeout of a job
 */
public final class JobTimeoutTask
    extends TimerTask
{
    
    /**
     * thread pool, using for access method removeJob
     */
    private ThreadPool pool = null;
    /**
     * job, using for access and process timeout exception
     */
    private Job job = null;
    
    /**
     * Constructor
     * 
     * @param pool
     *    thread pool
     * @param job
     *    job exceeding timeout while processing
     */
    protected JobTimeoutTask(ThreadPool pool, Job job)
    {
        this.pool = pool;
        this.job = job;
    }
    
    /**
     * run timeout thread
     */
    @Override
    public final void run()
    {
        if (this.job == null || this.pool == null)
        {
            // no job and pool can be specified
            return;
        }
        
        // States 0, 3, 4 and 5 are ignored, so a job already running, finished or timed out is
        // left alone.
        switch (job.getState())
        {
        
        // timeout while the job is taken by a worker
        case 2:
            // interruptWorker also sets the job to state 5.
            ThreadPool.interruptWorker(job.getWorker(), job);
            if (job.getListener() != null)
                job.getListener().onStateChanged(2);
            break;
            
        // timeout while the job is still queued
        case 1:
            // remove this job from job queue
            pool.removeJob(job);
            // Code 1 reports a timeout while queued; a timeout after a worker took the job reports
            // 2.
            if (job.getListener() != null)
                job.getListener().onStateChanged(1);
            
            break;
        
        default:
            break;
        }
        
    }
}
