/*
 * Runs the manager's register request on an AsyncTask worker thread, started once the check shows
 * the device already verified.
 */
package com.huawei.hotalk.logic.upsms;

import android.os.AsyncTask;

final class RegisterTask extends AsyncTask<Object, Object, Object> {

	private UpSmsRegisterManager manager;
	
	RegisterTask(UpSmsRegisterManager manager) {
		this.manager = manager;
	}
	
	@Override
	protected Object doInBackground(Object... params) {
		UpSmsRegisterManager.sendRegisterRequest(manager);
		return null;
	}

}
