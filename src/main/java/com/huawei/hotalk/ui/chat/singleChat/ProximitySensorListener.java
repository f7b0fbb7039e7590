/*
 * Proximity listener that routes audio by switching the AudioManager mode and keeps useEarpiece on
 * the activity matching the chosen mode. Events from other sensor types are ignored, and accuracy
 * changes need no action.
 */
package com.huawei.hotalk.ui.chat.singleChat;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.AudioManager;

import com.lorvitro.android.util.log.Logger;

final class ProximitySensorListener implements SensorEventListener {
    private SingleChatActivity activity;

    ProximitySensorListener(SingleChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        // Switch between earpiece and loudspeaker by proximity.
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            // A reading below the maximum range means something is near: MODE_IN_CALL routes audio
            // to the earpiece, otherwise MODE_NORMAL.
            float range = event.sensor.getMaximumRange();
            // Only the first value is read; a reading equal to the maximum range takes the far
            // branch because the test is strict.
            float distance = event.values[0];
            AudioManager audioManager = (AudioManager) this.activity.getSystemService("audio");
            if (distance < range) {
                // useEarpiece and the audio mode are set together in both branches, so they never
                // disagree after an event.
                this.activity.useEarpiece = true;
                Logger.log("SingleChatActivity", "value < range! single ***** Earphone!");
                audioManager.setMode(AudioManager.MODE_IN_CALL);
            } else {
                this.activity.useEarpiece = false;
                Logger.log("SingleChatActivity", "value > range! single ===== Loudspeaker!");
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
        }
    }
}
