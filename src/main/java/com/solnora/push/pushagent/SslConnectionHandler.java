/*
 * Handler on the connection client's looper thread that forwards message codes 2 and 4 to the
 * client's callback and drops all other codes.
 */
package com.solnora.push.pushagent;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

final class SslConnectionHandler extends Handler {

	private LooperRunnable owner;

	SslConnectionHandler(LooperRunnable looperRunnable) {
		this.owner = looperRunnable;
	}

	public final void handleMessage(Message msg) {
		try {
			super.handleMessage(msg);
			switch (msg.what) {
			case 2:
			case 4:
				// A new Message copying what, arg1 and obj is passed on, because the looper
				// recycles the incoming message once handleMessage returns.
				Message message = new Message();
				message.what = msg.what;
				
				message.arg1 = msg.arg1;
				message.obj = msg.obj;
				
				this.owner.owner.callback.handleMessage(message);
				break;
			default:
				break;
			}
		} catch (RuntimeException e) {
			// A runtime failure in the callback is logged, so the loop thread keeps running.
			Log.i("SSLConnectionClient", "SSLConnectionClient,mHandler,RuntimeException=" + e);
		}
	}
}
