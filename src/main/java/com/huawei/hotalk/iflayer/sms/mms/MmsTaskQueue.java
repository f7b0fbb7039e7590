package com.huawei.hotalk.iflayer.sms.mms;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Background queue for MMS uploads, downloads and other file tasks. Its worker threads
 * (MmsWorkerThread) belong to this group and run the queued tasks one at a time each.
 */
public final class MmsTaskQueue extends ThreadGroup {
    private static final int WORKER_COUNT = 2;
    private static MmsTaskQueue instance = null;

    private LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<Runnable>();

    private MmsTaskQueue() {
        super("MmsTaskQueue");
        for (int i = 0; i < WORKER_COUNT; i++) {
            MmsWorkerThread worker = new MmsWorkerThread(this, i);
            worker.setDaemon(true);
            worker.start();
        }
    }

    public static synchronized MmsTaskQueue getInstance() {
        if (instance == null) {
            instance = new MmsTaskQueue();
        }
        return instance;
    }

    public final void add(Runnable task) {
        if (task != null) {
            tasks.offer(task);
        }
    }

    public final void enqueue(Runnable task) {
        add(task);
    }

    /**
     * Blocks until a task is queued.
     */
    final Runnable take() throws InterruptedException {
        return tasks.take();
    }
}
