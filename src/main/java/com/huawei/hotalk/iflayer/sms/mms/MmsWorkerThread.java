/*
 * Worker thread that repeatedly takes tasks from an MmsTaskQueue and runs them. An exception
 * thrown by a task is printed and the loop continues.
 */
package com.huawei.hotalk.iflayer.sms.mms;

final class MmsWorkerThread extends Thread {
    private MmsTaskQueue queue;
    private int index;

    public MmsWorkerThread(MmsTaskQueue queue, int index) {
        super(queue, "MmsThread" + index);
        this.queue = queue;
        this.index = index;
    }

    public final void run() {
        while (!isInterrupted()) {
            Runnable task = null;
            try {
                task = queue.take();
            } catch (InterruptedException e) {
                // An interrupt during take leaves task null, so the check below ends the loop.
                e.printStackTrace();
            }
            if (task == null) {
                break;
            }
            try {
               task.run();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
}
