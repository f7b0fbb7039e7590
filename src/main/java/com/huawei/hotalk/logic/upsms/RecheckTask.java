package com.huawei.hotalk.logic.upsms;

import android.os.AsyncTask;

/**
 * Asks the account server again whether the up SMS has been verified; the answer reaches the
 * manager's handler as code 3 (or 4 when there is none).
 */
final class RecheckTask extends AsyncTask<String, String, Long> {
	private UpSmsRegisterManager manager;

	RecheckTask(UpSmsRegisterManager manager) {
		this.manager = manager;
	}

	@Override
	protected Long doInBackground(String... params) {
		UpSmsRegisterManager.checkUpSmsResult(manager);
		return null;
	}
}
