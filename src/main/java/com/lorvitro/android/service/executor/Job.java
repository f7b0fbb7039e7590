package com.lorvitro.android.service.executor;

/**
 * Job submitted to the thread pool, wrapping the listener that does the work.
 */
public final class Job implements ServiceListener {
	/**
	 * thread pool owning this job
	 */
	private ThreadPool pool = null;
	/**
	 * listener of how to process job when job changes its state
	 */
	private JobListener listener = null;
	/**
	 * reference to working thread
	 */
	private Worker worker = null;
	/**
	 * state of job: 1 submitted, 2 taken by a worker, 3 executing, 4 removed
	 * from the queue, 5 timed out
	 */
	private int state = 0;

	/**
	 * Constructor, creates a job in state 0
	 * 
	 * @param pool
	 *          thread pool
	 * @param listener
	 *          listener
	 */
	protected Job(ThreadPool pool, JobListener listener) {
		this.pool = pool;
		this.listener = listener;
	}

	/**
	 * method to change state of job when job is submitted, assigned worker or
	 * timeout
	 * 
	 * @param state
	 *          state to set
	 */
	protected final void setState(int state) {
		this.state = state;
	}

	/**
	 * method to set worker when job is assigned worker
	 * 
	 * @param worker
	 *          working thread
	 */
	protected final void setWorker(Worker worker) {
		this.worker = worker;
	}

	/**
	 * method to finish the job: a queued job is removed from the queue, a job
	 * taken by a worker has its worker interrupted
	 * 
	 * @return true if the job was removed from the queue, had its worker
	 *         interrupted or was already removed
	 */
	public final boolean execute() {
		boolean bSuccess = false;
		// Without a pool nothing happens: no callbacks are made, the listener is kept and the
		// result is false.
		if (pool == null) {
			return false;
		}
		if (listener != null) {
			// tell listener job is starting
			listener.onStart();
		}

		// State 1 means the job is still queued, so it is pulled from the queue. State 2
		// interrupts its worker and reports success, and state 4 was already removed and reports
		// success. States 0, 3 and 5 return false without onFinish.
		switch (state) {

		case 1:
			// remove job from job queue
			bSuccess = pool.removeJob(this);
			listener.onFinish();
			break;

		case 2:
			// interrupt working thread
			ThreadPool.interruptWorker(worker, this);
			listener.onFinish();
			// fall through
		case 4:
			bSuccess = true;
			break;

		default:
			break;
		}

		// Cleared on every path past the pool check, so getListener returns null from here on.
		listener = null;

		return bSuccess;
	}

	/**
	 * method to access property "listener"
	 * 
	 * @return reference to "listener" of this job
	 */
	public final JobListener getListener() {
		return listener;
	}

	/**
	 * method to access property "worker"
	 */
	protected final Worker getWorker() {
		return worker;
	}

	/**
	 * method to access property "state"
	 * 
	 * @return reflect the value of "state" of this job
	 */
	public final int getState() {
		return state;
	}
}
