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
        if (event.sensor.getType() == 8) {
            // Type 8 is TYPE_PROXIMITY. A reading below the maximum range means something is near:
            // mode 2 (MODE_IN_CALL) routes audio to the earpiece, otherwise mode 0 (MODE_NORMAL).
            float range = event.sensor.getMaximumRange();
            float distance = event.values[0];
            AudioManager audioManager = (AudioManager) this.activity.getSystemService("audio");
            if (distance < range) {
                this.activity.useEarpiece = true;
                Logger.log("SingleChatActivity", "value < range! single ***** Earphone!");
                audioManager.setMode(2);
            } else {
                this.activity.useEarpiece = false;
                Logger.log("SingleChatActivity", "value > range! single ===== Loudspeaker!");
                audioManager.setMode(0);
            }
        }
    }
}
