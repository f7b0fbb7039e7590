/*
 * Accepts push message broadcasts only while the user is not in login state -1 and only when the
 * message's device token equals the one stored in preferences. A matching message is parsed into
 * PushInfo. A type 3 message starts SolnoraService only when its offline flag is "1" and is always
 * acknowledged by a PushPostTask on a new thread. Any other type just starts SolnoraService. Both
 * starts use an intent whose action is "3".
 */
package com.huawei.hotalk.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.logic.push.PushInfo;
import com.huawei.hotalk.server.service.SolnoraService;
import com.huawei.hotalk.util.CommonUtil;
import com.huawei.hotalk.util.SolnoRaPrefs;

public class PushMessagesReceiver extends BroadcastReceiver {

	private final int pushMessageType = 3;
	private final String tag = "PushMessagesReceiver";
	private final String startFlag = "1";
	private Context context = null;

	@Override
	public void onReceive(Context context1, Intent intent) {
		SolnoRaPrefs.setContext(context1);
		Logger.debug(tag, tag);
		context = context1;

		// A login state of -1 drops the message before any extras are read.
		if (-1 == CommonUtil.getLoginState(context))
			return;

		byte[] data = intent.getByteArrayExtra("msg_data");
		byte[] deviceToken = intent.getByteArrayExtra("device_token");

		// Null or empty extras are rejected before any decoding.
		if (data == null || deviceToken == null || deviceToken.length <= 0 || data.length <= 0) {
			Logger.debug(tag, "deviceToken or data is null or empty.");
			return;
		} else {
			String realToken = new String(deviceToken);
			String realData = new String(data);

			if (realToken.length() <= 0) {
				Logger.debug(tag, "deviceToken or data is empty.");
				return;
			}

			SharedPreferences preference = context.getSharedPreferences("SolnoRa_Properties_con", Context.MODE_PRIVATE);
			String token = preference.getString("device_token", "");

			// An empty stored token never matches, so messages are ignored until a token has been
			// saved under "device_token".
			if (token.length() > 0 && token.equals(realToken)) {
				Logger.debug(tag, " PushMessages received.");
				PushInfo pushInfo = new PushInfo(realData);
				int type = pushInfo.getType();
				if (pushMessageType == type) {
					if (startFlag.equals(pushInfo.getOfflineFlag())) {
						Intent iM = new Intent(String.valueOf(pushMessageType));
						iM.setClass(context, SolnoraService.class);
						context.startService(iM);
					}
					// The HTTP acknowledgement runs on its own thread so the receiver's onReceive
					// does not block on the network.
					new Thread(new PushPostTask(this, pushInfo)).start();
				} else {
					Intent iM = new Intent(String.valueOf(pushMessageType));
					iM.setClass(context, SolnoraService.class);
					context.startService(iM);
				}
				return;
			} else {
				Logger.debug(tag, "Stored token does not match message token.");
				return;
			}
		}
	}
}
