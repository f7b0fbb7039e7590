/*
 * Switches audio routing by proximity. When the proximity sensor reads less than its maximum
 * range, it sets earphoneMode and puts AudioManager in in-call mode; otherwise it clears
 * earphoneMode and restores normal mode.
 */
package com.huawei.hotalk.ui.chat.broadcastChat;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.AudioManager;

import com.lorvitro.android.util.log.Logger;

final class ProximitySensorListener implements SensorEventListener {
    private BroadcastChatActivity activity;

    ProximitySensorListener(BroadcastChatActivity broadcastChatActivity) {
        this.activity = broadcastChatActivity;
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        // 8 is the proximity sensor type
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            float maximumRange = event.sensor.getMaximumRange();
            float valueOfx = event.values[0];
            AudioManager audioManager = (AudioManager) this.activity.getSystemService("audio");
            // A reading equal to the maximum range counts as far: with a range of 5.0, a reading
            // of 0.0 selects the earphone and 5.0 selects the loudspeaker.
            if (valueOfx < maximumRange) {
                this.activity.earphoneMode = true;
                Logger.log("BroadcastChatActivity", "value < range! broadcast ***** Earphone!");
                audioManager.setMode(AudioManager.MODE_IN_CALL);
                return;
            }
            this.activity.earphoneMode = false;
            Logger.log("BroadcastChatActivity", "value > range! broadcast ===== Loudspeaker!");
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
    }
}
