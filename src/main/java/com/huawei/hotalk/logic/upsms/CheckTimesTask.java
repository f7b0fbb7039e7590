/*
 * Runs off the UI thread to bump the manager's recheck count, pause two seconds, then trigger the
 * manager's recheck; an interrupted pause is only logged and the recheck still runs.
 */
package com.huawei.hotalk.logic.upsms;

import android.os.AsyncTask;

import com.lorvitro.android.util.log.Logger;

final class CheckTimesTask extends AsyncTask<String, String, Long> {

	private UpSmsRegisterManager manager;
	
	CheckTimesTask(UpSmsRegisterManager manager) {
		this.manager = manager;
	}

	@Override
	protected Long doInBackground(String... params) {
		manager.recheckCount ++;
		Logger.debug("UpSMSRegisterManager", "checkUPSMSTimes:" + manager.recheckCount);
		try {
			Thread.sleep(2000L);
		} catch (InterruptedException e) {
			Logger.error("UpSMSRegisterManager", e.toString());
		}
		UpSmsRegisterManager.recheckUpSms(manager);
		return null;
	}

}
