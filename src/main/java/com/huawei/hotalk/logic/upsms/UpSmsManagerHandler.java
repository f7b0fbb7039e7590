/*
 * Runs the up-SMS registration state machine on the manager's looper thread, dispatching on
 * message codes posted by callbacks and timer tasks. Messages 3 and 4 come from the authorization
 * check, and 7 and 8 mark the operator list fetched or timed out. Messages 5 and 6 come from the
 * register request, and 1 and 2 report the up-SMS send. Codes 2, 5 and 6 hand a final result to
 * deliverResult.
 */
package com.huawei.hotalk.logic.upsms;

import android.os.Handler;
import android.os.Message;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.config.ServerConfig;

final class UpSmsManagerHandler extends Handler {

	private UpSmsRegisterManager manager;
	
	UpSmsManagerHandler(UpSmsRegisterManager manager) {
		this.manager = manager;
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case 1:
				Logger.debug("UpSMSRegisterManager", "upsms had sent succecced...");
				// After a sent up-SMS, the handler rechecks through CheckTimesTask rather than
				// reporting at once.
				new CheckTimesTask(manager).execute();
				break;
			case 2:
				Logger.debug("UpSMSRegisterManager", "upsms had sent fail...");
				UpSmsRegisterManager.deliverResult(manager, false, 2);
				break;
			case 3:
				// existFlag "1": already verified, log in directly
				UpSmsAuthResult result = (UpSmsAuthResult) msg.obj;
				if (result != null 
						&& "1".equals(result.existFlag)) {
					new RegisterTask(manager).execute();
				} else {
					UpSmsRegisterManager.httpGetSupportOperators(manager);
				}
				break;
			case 4:
				UpSmsRegisterManager.httpGetSupportOperators(manager);
				break;
			case 5:
				UpSmsRegisterManager.deliverResult(manager, true, -1);
				break;
			case 6:
				int errorCode;
				try {
					// obj is the code passed to obtainMessage, so an Integer 1 parses to 1; a null
					// or non-numeric obj falls back to 0.
					errorCode = Integer.parseInt(msg.obj.toString());
				} catch (Exception e) {
					Logger.error("UpSMSRegisterManager", e.toString());
					errorCode = 0;
				}
				UpSmsRegisterManager.deliverResult(manager, false, errorCode);
				break;
			case 7:
				if (manager.timeoutTask != null) {
					manager.timeoutTask.cancel();
				}
				Logger.debug("UpSMSRegisterManager", "http get sp number list succecced...");
				UpSmsRegisterManager.sendUpSms(manager);
				break;
			case 8:
				if (manager.timeoutTask != null) {
					manager.timeoutTask.cancel();
				}
				Logger.debug("UpSMSRegisterManager", "online get sp list failed. get it from local sp map size：" + 
						ServerConfig.carrierNumbers.size());
				manager.spNumbers = ServerConfig.carrierNumbers;
				UpSmsRegisterManager.sendUpSms(manager);
				break;
			default:
				break;
		}
	}

	
}
