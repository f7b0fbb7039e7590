package com.huawei.hotalk.logic.chat;

import java.util.TimerTask;

/**
 * <code>ProgressTask</code> reports the elapsed playback seconds to the player's handler on
 * every tick.
 * 
 */
final class ProgressTask extends TimerTask {
    /**
     * Audio player parent instance reference
     */
    private VoicePlayer owner;

    /**
     * Creates a new <code>ProgressTask</code> for use with the media player.
     * 
     * @param parent the parent audio player
     */
    ProgressTask(VoicePlayer parent) {
        super();
        owner = parent;
    }

    /**
     * Sends the elapsed seconds to the handler and advances the counter.
     */
    @Override
    public final void run() {
        // The value is sent before it is incremented, so the first tick reports 0 and tick n
        // reports n-1. This runs on the Timer thread, and the handler delivers it on its own
        // looper.
        owner.handler.sendMessage(owner.handler.obtainMessage(999, owner.elapsed));
        owner.elapsed++;
    }
}
