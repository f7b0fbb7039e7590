/*
 * Routes each message by arg1: 101 goes to the heartbeat manager's handler when a heartbeat
 * manager exists, and every other value goes to the service's work handler. RuntimeExceptions are
 * logged. Returning false lets the receiving Handler still run its own handleMessage.
 */
package com.solnora.push.pushagent;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

final class ObjectCallbackHandler
  implements Handler.Callback
{
  private SafePushChannelService service;

  ObjectCallbackHandler(SafePushChannelService safePushChannelService)
  {
    service = safePushChannelService;
  }
  @Override
  public final boolean handleMessage(Message msg) {
	  try {
	      if (101 == msg.arg1) {
	        if (service.heartBeat != null)
	            service.heartBeat.handler.sendMessage(msg);
	      }
	      else {
	        service.workHandler.sendMessage(msg);
	      }
	    } catch (RuntimeException e) {
	      Log.i("SafePushChannelService", "ObjectCallback,RuntimeException=" + e);
	    }

	    return false;
  }
}
