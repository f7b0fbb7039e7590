/*
 * Receives a push device-token broadcast and stores the token once the main service has finished
 * loading. While the service is not loaded, it asks ServiceStartHandler to start the service (only
 * when it has no state yet) and to re-broadcast the same token a second later. Retries are counted
 * in shared preferences up to maxResendTimes. Once the service is loaded, it clears the retry
 * count, keeps the token in GlobalState and preferences, and enables push if an XMPP connection
 * exists.
 */
package com.huawei.hotalk.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.iflayer.dispatch.SettingsImpl;
import com.huawei.hotalk.server.service.SolnoraService;
import com.huawei.hotalk.server.service.LoadState;
import com.huawei.hotalk.settings.XmppConnectionManager;
import com.huawei.hotalk.util.SolnoRaPrefs;

public class DeviceTokenReceiver extends BroadcastReceiver {

	/**
	 * Seconds between resends; it is multiplied by 1000 for the handler delay.
	 */
	private final int resendDelay = 1;
	/**
	 * Cap on the retries counted across broadcasts in "push_dt_times".
	 */
	private final int maxResendTimes = 100;
	/**
	 * The handler reads this receiver's context and tag fields when it handles a message.
	 */
	private Handler handler = new ServiceStartHandler(DeviceTokenReceiver.this);
	String tag = "DeviceTokenReceiver";
	Context context = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		SolnoRaPrefs.setContext(context);
		this.context = context;
		byte[] deviceToken = intent.getByteArrayExtra("device_token");

		if (deviceToken != null && deviceToken.length > 0) {
			if (LoadState.loadingComplete != SolnoraService.getServiceState()) {
				// Only a service with no state is started; one that is already loading is just
				// waited for.
				if(LoadState.no_state == SolnoraService.getServiceState())
					handler.sendEmptyMessage(1);
				try {
					Thread.sleep(10L);
				} catch (InterruptedException e1) {
				}

				SharedPreferences preference = this.context.getSharedPreferences("SolnoRa_Properties", Context.MODE_PRIVATE);
				int resendTimes = preference.getInt("push_dt_times", 0);
				// Example: a stored count of 99 becomes 100 and one more resend is scheduled; the
				// next broadcast reads 100 and stops resending until the count is cleared.
				if (resendTimes < maxResendTimes) {
					SharedPreferences pref = this.context.getSharedPreferences("SolnoRa_Properties", Context.MODE_PRIVATE);
					int times = pref.getInt("push_dt_times", 0);

					pref.edit().putInt("push_dt_times", times + 1).commit();
					Logger.debug(tag, "Service is not started, try to resend broadcast.");
					Intent i = new Intent("com.huawei.hotalk.push.intent.REGISTRATION");
					i.putExtra("device_token", deviceToken);
					// Message 2 carries the intent so the handler can broadcast it again after the
					// delay.
					handler.sendMessageDelayed(handler.obtainMessage(2, i), resendDelay * 1000L);
				}
				return;
			}

			SharedPreferences preference = context.getSharedPreferences("SolnoRa_Properties", Context.MODE_PRIVATE);
			// Resetting the count gives a later unloaded period a fresh budget of retries.
			preference.edit().remove("push_dt_times").commit();

			Logger.debug(tag, "----onReceive--deviceToken--");
			if (deviceToken == null || deviceToken.length <= 0)
				return;
			// The bytes are decoded with the platform default charset.
			GlobalState.deviceToken = new String(deviceToken);

			SharedPreferences pref = context.getSharedPreferences("SolnoRa_Properties_con", Context.MODE_PRIVATE);
			pref.edit().putString("device_token", GlobalState.deviceToken).commit();
			Logger.debug(tag, "Push devicetoken saved.");

			// Push is only enabled when an XMPP connection exists at this moment.
			if (XmppConnectionManager.getInstance().isConnected()) {
				SettingsImpl.getInstance().setPushEnable(1);
			}
		}
	}
}
