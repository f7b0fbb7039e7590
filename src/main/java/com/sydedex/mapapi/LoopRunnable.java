/*
 * Runs one tick of a TimedAnimator. When the animator reports it is no longer running, the tick
 * removes itself from the animator's handler, stops it and calls onFinish. Otherwise it advances
 * and steps the animation only while the GlobalStore running flag is set, then sleeps for the rest
 * of the animator's interval.
 */
package com.sydedex.mapapi;

final class LoopRunnable
    implements Runnable
{

    LoopRunnable(TimedAnimator timedanimator)
    {
        super();
        task = timedanimator;
    }

    @Override
    public final void run()
    {
        task.Isfinished();
        boolean stillRunning = task.isRunning();
        if(!stillRunning)
        {
            task.handler.removeCallbacks(this);
            task.stop();
            task.onFinish();
        } else
        {
            // While the global flag is false, a tick neither advances nor finishes the animation.
            boolean globalRunning = GlobalStore.issIsRuning();
            if(globalRunning)
            {
                long start = System.currentTimeMillis();
                task.advance();
                task.onStep();
                long end = System.currentTimeMillis();
                // With an interval of 10 ms and a step that took 3 ms, the thread sleeps for the
                // remaining 7 ms.
                long elapsed = end - start;
                long l3 = task.interval;
                // Sleep for the rest of the frame interval.
                if(elapsed < l3)
                    try
                    {
                        long l4 = task.interval;
                        long l5 = end - start;
                        long remaining = l4 - l5;
                        Thread.sleep(remaining);
                    }
                    catch(InterruptedException interruptedexception)
                    {
                        // Interruption is only printed, and the tick still completes normally.
                        interruptedexception.printStackTrace();
                    }
            }
        }
    }

    private TimedAnimator task;
}
