/*
 * Callback with two outcomes, success and failure, and no data.
 */
package com.huawei.hotalk.logic.upsms;

public interface RegisterSmsSentCallback {
	
	void onSuccess();

	void onFailure();
}
