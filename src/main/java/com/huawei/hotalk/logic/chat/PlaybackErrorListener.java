package com.huawei.hotalk.logic.chat;

import android.media.MediaPlayer;

/**
 * <code>PlaybackErrorListener</code> is responsible for catching errors that occur during the
 * playback of a voice clip.
 * 
 */
final class PlaybackErrorListener implements MediaPlayer.OnErrorListener {
    /**
     * Application controller reference
     */
    private VoicePlayer owner;

    /**
     * Constructor for new instances
     *
     * @param parent The current <code>VoicePlayer</code> instance
     */
    PlaybackErrorListener(VoicePlayer parent) {
        owner = parent;
    }

    /**
     * Removes the failed entry from the play queue, resets the displayed progress and stops the
     * progress timer.
     *
     * @param player reference to the audio source instance
     * @param what error type identifier
     * @param extra extra error information
     * @return always false
     */
    @Override
    public final boolean onError(MediaPlayer player, int what, int extra) {
        // The failed request is dropped first. The zero-elapsed update is delayed 500 ms so 00:00
        // stays visible briefly.
        VoicePlayer.dequeue();
        owner.handler.sendMessage(owner.handler.obtainMessage(999, owner.duration));
        owner.handler.sendMessageDelayed(owner.handler.obtainMessage(999, Integer.valueOf(0)), 500);
        if (owner.progressTask != null) {
            owner.progressTask.cancel();
        }
        if (owner.progressTimer != null) {
            owner.progressTimer.cancel();
        }

        // Returning false means MediaPlayer also calls the OnCompletionListener, which sends its
        // own progress and reset messages.
        return false;
    }
}
