/*
 * Callback that receives each MessageState the service produces, on whichever thread produced it.
 */
package com.huawei.hotalk.iflayer.bless;

public interface BlessStateListener {
	void onStateChanged(MessageState messageState);
}
