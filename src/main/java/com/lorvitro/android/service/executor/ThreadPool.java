package com.lorvitro.android.service.executor;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * description: thread pool executing jobs
 */
public final class ThreadPool {
	/**
	 * queue storing waiting jobs
	 */
	private Queue jobQueue = null;
	/**
	 * list storing current working threads
	 */
	private List workers = null;
	/**
	 * number of current working threads
	 */
	private int workerCount = 0;
	/**
	 * counter raised by markBusy and lowered by markIdle; a new worker is only
	 * started while it is zero or less
	 */
	private int busyCount = 0;

	/**
	 * up limit of working threads
	 */
	private int maxWorkers = 10;
	/**
	 * time in milliseconds a worker waits for a job before it gives up
	 */
	private int waitTimeout = 100000;

	/**
	 * lock guarding workerCount and busyCount
	 */
	private Object countLock = null;

	/**
	 * Constructor, create an empty thread pool with a given number of workerthreads
	 * 
	 * @param maxReadyThreads
	 *          up limit of working threads
	 */
	public ThreadPool(int maxReadyThreads) {
		// create job queue
		jobQueue = new LinkedList();
		// create workers list
		workers = new ArrayList();
		// create lock for synchronizing running status changes
		countLock = new Object();
		// set up limit thread number
		maxWorkers = maxReadyThreads;
	}

	/**
	 * method to stop worker thread
	 * 
	 * @param worker
	 *          working thread
	 * @param job
	 *          working job
	 * 
	 * @return true if the worker is not null and was interrupted
	 * 
	 */
	protected static boolean interruptWorker(Worker worker, Job job) {
		// parameter validations.
		if (worker == null) {
			// no worker to interrupt
			return false;
		}

		// set state of being timeout of specific job
		if (job != null) {
			// State 5 makes a later Job.execute fall to its default case and return false.
			job.setState(5);
		}

		// interrupt this worker
		worker.requestStop();
		// requestStop comes first so the worker already sees itself stopped when it catches the
		// interruption.
		worker.interrupt();
		return true;
	}

	/**
	 * method to access property maxWorkers
	 * 
	 * @return value of property maxWorkers
	 */
	public final int getMaxWorkers() {
		return maxWorkers;
	}

	/**
	 * method to take job from threadpool
	 * 
	 * @param worker
	 *          working thread
	 * 
	 * @return next waiting job, or null if none arrived before the wait timed out
	 * 
	 * @throws java.lang.InterruptedException
	 *           when the worker is interrupted while waiting
	 * 
	 */
	protected final Job takeJob(Worker worker) throws InterruptedException {
		Job job = null;

		// return next available job
		synchronized (jobQueue) {
			if (jobQueue.isEmpty()) {
				// Waits once, up to waitTimeout (100000 ms, so 100 s). The queue is checked again
				// because another woken worker may have taken the job, and then the null return
				// makes the caller end.
				jobQueue.wait(waitTimeout);
			}
			if (!jobQueue.isEmpty()) {
				job = (Job) jobQueue.poll();
			}
		}

		// set worker while working job
		if (job != null) {
			// The worker is set before state 2, so a timeout task that sees state 2 can find the
			// thread to interrupt.
			job.setWorker(worker);
			job.setState(2);
		}
		return job;
	}

	/**
	 * method to submit job
	 * 
	 * @param listener
	 *          is service listener
	 * @return instance of a job submitted
	 */
	public final ServiceListener submit(JobListener listener) {
		if (listener == null) {
			// no null service can be valid
			return null;
		}

		// instance a job
		Job job = new Job(this, listener);

		// set timeout task of listener
		listener.setTimeoutTask(new JobTimeoutTask(this, job));

		// add new job to job queue
		synchronized (jobQueue) {
			// flag job as submitted, before a worker can take it and set state 2
			job.setState(1);
			jobQueue.add(job);
		}

		// start a new worker only while busyCount is not positive and the
		// limit is not reached, otherwise wake up the waiting workers
		boolean bStartNew = true;
		synchronized (countLock) {
			// With maxWorkers 10 and workerCount 10, no thread is started and the waiting workers
			// are woken instead.
			if (busyCount > 0 || workerCount >= maxWorkers) {
				bStartNew = false;
			} else {
				// The slot is reserved under the lock before the thread exists, so concurrent
				// submits cannot push workerCount past maxWorkers.
				workerCount++;
			}
		}

		if (bStartNew) {
			// add new worker to list
			Worker worker = new Worker(this);
			synchronized (workers) {
				workers.add(worker);
			}
			// execute working thread
			worker.start();
		} else {
			// wake up all threads waiting for a job
			synchronized (jobQueue) {
				// Every waiting worker wakes; one polls the job, and the rest see an empty queue,
				// get null and end.
				jobQueue.notifyAll();
			}
		}

		return job;
	}

	/**
	 * method to submit a schedulable task
	 * 
	 * @param task
	 *          task to run
	 * @return instance of a job submitted
	 */
	public final ServiceListener submit(SchedulableTask task) {
		if (task == null) {
			return null;
		}
		return submit(new SchedulableTaskListener(task));
	}

	/**
	 * method to submit a task
	 * 
	 * @param task
	 *          task to run
	 * @return instance of a job submitted
	 */
	public final ServiceListener submit(Task task) {
		if (task == null) {
			return null;
		}
		return submit(new TaskJobListener(task));
	}

	/**
	 * method to remove a job from the job queue
	 * 
	 * @param job
	 *          job to remove
	 * 
	 * @return result of removing job
	 */
	protected final boolean removeJob(Job job) {
		boolean bSuccess = false;

		if (job == null) {
			return bSuccess;
		}

		synchronized (jobQueue) {
			if (!jobQueue.isEmpty()) {
				bSuccess = jobQueue.remove(job);
			}
		}

		// Set to 4 even when the job was no longer in the queue.
		job.setState(4);

		return bSuccess;
	}

	/**
	 * method to increase busyCount
	 */
	protected final void markBusy() {
		synchronized (countLock) {
			busyCount++;
		}
	}

	/**
	 * method to remove a finished worker
	 * 
	 * @param worker
	 *          worker thread that is ending
	 * 
	 */
	protected final void removeWorker(Worker worker) {
		synchronized (countLock) {
			workerCount--;
		}
		synchronized (workers) {
			workers.remove(worker);
		}
	}

	/**
	 * method to decrease busyCount
	 */
	protected final void markIdle() {
		synchronized (countLock) {
			busyCount--;
		}
	}

	/**
	 * method to get number of working threads
	 * 
	 * @return number of working threads
	 */
	public final int getWorkerCount() {
		return workerCount;
	}
}
