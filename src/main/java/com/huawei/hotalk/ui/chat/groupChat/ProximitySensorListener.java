/*
 * Switches audio routing according to proximity readings. A value below the sensor's maximum range
 * sets MODE_IN_CALL and sets earpieceMode on the activity; any other value sets MODE_NORMAL and
 * clears the flag. VoicePlayClickListener reads that flag to restore MODE_IN_CALL before playback.
 */
package com.huawei.hotalk.ui.chat.groupChat;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.AudioManager;

import com.lorvitro.android.util.log.Logger;

final class ProximitySensorListener implements SensorEventListener
{
	private GroupChatActivity activity;
	
	ProximitySensorListener(GroupChatActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public final void onSensorChanged(SensorEvent event) {
		// Events from other sensor types are ignored.
		if (event.sensor.getType() == Sensor.TYPE_PROXIMITY)
		{
			float range = event.sensor.getMaximumRange();
			float value = event.values[0];
			
			final AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
			
			// 靠近时切换到听筒，离开时切换到扬声器
			if (value < range)
			{
				// With a maximum range of 5.0, a reading of 0.0 picks the earpiece and 5.0 the
				// loudspeaker, because equality falls to the else branch.
				activity.earpieceMode = true;
				Logger.log("GroupChatActivity", "value < range! group ***** Earphone!");
				audioManager.setMode(AudioManager.MODE_IN_CALL);
			}
			else
			{
				activity.earpieceMode = false;
				Logger.log("GroupChatActivity", "value > range! group ===== Loudspeaker!");
				audioManager.setMode(AudioManager.MODE_NORMAL);
			}
		}
	}
}
