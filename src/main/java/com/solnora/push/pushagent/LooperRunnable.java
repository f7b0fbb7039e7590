/*
 * Thread body that gives its thread a message loop, installs an SslConnectionHandler bound to that
 * loop in the owning client, and then blocks running the loop.
 */
package com.solnora.push.pushagent;

import android.os.Looper;

final class LooperRunnable implements Runnable {	

	final SSLConnectionClient owner;

	LooperRunnable(SSLConnectionClient pushConnection) {
		this.owner = pushConnection;
	}

	public final void run() {
		Looper.prepare();
		this.owner.handler = new SslConnectionHandler(this);
		Looper.loop();
	}
	
}
