// Stand-in for an internal of the bundled map SDK that the tree lacks: the base of its frame
// animations. It runs until its frames have used up the duration; LoopRunnable plays one frame
// (advance, then onStep) each time it runs on handler, and calls onFinish once it has stopped.
package com.sydedex.mapapi;

import android.os.Handler;
import android.os.Looper;

abstract class TimedAnimator
{

    TimedAnimator(int i, int j)
    {
        duration = i;
        interval = j;
        handler = new Handler(Looper.getMainLooper());
        running = true;
    }

    final boolean isRunning()
    {
        return running;
    }

    /**
     * Stops the animation once the played frames reach the duration.
     */
    final boolean Isfinished()
    {
        if(elapsed >= duration)
            running = false;
        return !running;
    }

    final void stop()
    {
        running = false;
    }

    final void advance()
    {
        elapsed += interval;
    }

    protected abstract void onStep();

    protected abstract void onFinish();

    final int interval;
    final Handler handler;
    private final int duration;
    private int elapsed;
    private boolean running;
}
