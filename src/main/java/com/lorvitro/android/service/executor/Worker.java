package com.lorvitro.android.service.executor;

/**
 * Thread: worker executing jobs taken from the pool
 */
public final class Worker extends Thread {
	/**
	 * value to cache current threadpool reference
	 */
	private ThreadPool pool = null;
	/**
	 * thread state: running or not
	 */
	private boolean running = false;

	/**
	 * Constructor, create a new working thread
	 * 
	 * @param pool
	 *          thread pool
	 */
	protected Worker(ThreadPool pool) {
		this.pool = pool;
	}

	/**
	 * method to get state of worker thread: running or not
	 * 
	 * @return true or false reflecting state of this worker
	 */
	private synchronized boolean isRunning() {
		return running;
	}

	/**
	 * method to mark this worker thread as not running
	 */
	public final void requestStop() {
		synchronized (this) {
			running = false;
		}
	}

	/**
	 * method to run thread
	 */
	@Override
	public final void run() {
		// busyCount is raised while this worker waits in takeJob and lowered while it runs a job;
		// submit only starts a new thread while the count is zero or less.
		pool.markBusy();
		while (true) {
			Job qCurrentJob;
			boolean raised = false;
			try {
				// leave when the pool holds more workers than allowed
				if (pool.getWorkerCount() > pool.getMaxWorkers()) {
					break;
				}
				// job is null when no job arrived before the wait timed out
				qCurrentJob = pool.takeJob(this);
				if (qCurrentJob == null) {
					break;
				}
			} catch (InterruptedException e) {
				break;
			}
			pool.markIdle();
			try {
				// execute job if worker thread get one
				JobListener jlTemp = qCurrentJob.getListener();
				if (jlTemp != null) {
					jlTemp.onPrepare();
					jlTemp.onExecute();
					// State 3 makes the timeout task ignore the job and makes the following
					// execute return false without onFinish.
					qCurrentJob.setState(3);
					pool.markBusy();
					raised = true;
					jlTemp.onStateChanged(0);
					qCurrentJob.execute();
				}
				continue;
			} catch (Exception e) {
				// a listener may let an interruption through undeclared
				if (!(e instanceof InterruptedException)) {
					if (raised) {
						pool.markIdle();
					}
					pool.removeWorker(this);
					throw e;
				}
				// A worker marked stopped by interruptWorker goes back for the next job instead of
				// ending.
				if (!isRunning()) {
					pool.markBusy();
					continue;
				}
			}
			break;
		}

		pool.markIdle();

		// worker dies, decrement worker count in thread pool
		pool.removeWorker(this);
	}
}
