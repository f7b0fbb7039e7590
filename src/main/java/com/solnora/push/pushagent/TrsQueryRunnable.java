/*
 * Background task that runs a TRS query and hands the result to a handler. It sets lastErrorCode
 * to 1 before querying, which feeds the info code queryTrsServer picks. It then posts message 11,
 * with obj holding the returned ContentValues or null, and arg1 set to 1 when immediately was
 * requested and 0 otherwise.
 */
package com.solnora.push.pushagent;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

final class TrsQueryRunnable implements Runnable {
	
	private boolean immediately;
	
	private Context context;
	
	private Handler handler;

	private SafePushChannelService service;

	TrsQueryRunnable(SafePushChannelService service, Context context, Handler handler,
			boolean immediately) {
		this.service = service;
		this.context = context;
		this.handler = handler;
		this.immediately = immediately;
	}

	public final void run() {
		try {
			Log.i("SafePushChannelService", "TRSQueryRunnable, run(), get push server.");
			// With this set, the query reports info 1 unless trsQueryState 7 to 9 or
			// pendingQueryType 0 takes precedence.
			SafePushChannelService.lastErrorCode = 1;
			
			ContentValues values = TrsClient.queryTrsServer(this.context);
			
			Log.i("SafePushChannelService", "TRSQueryRunnable, run(), send message.");
			Message message = this.handler.obtainMessage(11);
			message.what = 11;
			message.obj = values;
			message.arg1 = (this.immediately?1:0);
			this.handler.sendMessage(message);
		} catch (RuntimeException e) {
			// If the query throws a runtime exception, no message is posted, so the handler
			// receives nothing for this attempt.
			Log.i("SafePushChannelService","TRSQueryRunnable,RuntimeException=" + e);
		}
	}
}
