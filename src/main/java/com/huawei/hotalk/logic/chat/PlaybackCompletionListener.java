package com.huawei.hotalk.logic.chat;

import android.media.MediaPlayer;

/**
 * <code>PlaybackCompletionListener</code> resets the progress state when a voice clip has
 * finished playing.
 *
 */
final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    
    /**
     * Application controller reference
     */
    private VoicePlayer owner;

    /**
     * Constructor for new instances
     *
     * @param parent The current <code>VoicePlayer</code> instance
     */
    PlaybackCompletionListener(VoicePlayer parent) {
        owner = parent;
    }

    /**
     * Reports the full duration, stops the progress timer, resets the displayed progress and
     * removes the finished entry from the play queue.
     *
     * @param player reference to the audio source instance
     */
    @Override
    public final void onCompletion(MediaPlayer player) {
        // Order matters. The full duration is sent first so the countdown reaches 00:00, then zero
        // elapsed and MSG_RESET restore the display. dequeue() runs last, so the next play() does
        // not find this finished request.
        owner.handler.sendMessage(owner.handler.obtainMessage(999, owner.duration));
        if (owner.progressTask != null) {
            owner.progressTask.cancel();
        }
        if (owner.progressTimer != null) {
            owner.progressTimer.cancel();
        }
        owner.handler.sendMessage(owner.handler.obtainMessage(999, Integer.valueOf(0)));
        owner.handler.sendMessage(owner.handler.obtainMessage(80, owner.currentMedia));
        VoicePlayer.dequeue();
    }
}
