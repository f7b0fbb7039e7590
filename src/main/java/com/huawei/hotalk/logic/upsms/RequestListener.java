/*
 * Callback pair a request uses to report failure or error.
 */
package com.huawei.hotalk.logic.upsms;

public interface RequestListener {

	public void onFailure();
	
	public void onError();
	
}
