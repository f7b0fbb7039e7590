/*
 * Run on its own thread, it prepares that thread's Looper, stores a new HeartBeatHandler in the
 * manager's handler field and then blocks in Looper.loop; any Exception is swallowed and run
 * returns.
 */
package com.solnora.push.pushagent;

import android.os.Looper;
import android.util.Log;

final class HeartBeatRunnable
  implements Runnable
{
  final HeartBeatManager service;

  HeartBeatRunnable(HeartBeatManager heartBeat)
  {
    service = heartBeat;
  }

  @Override
  public final void run()
  {
    try {
      Log.d("SafePushChannelService", "HeartBeatHandlerRunnable run and looper");
      Looper.prepare();
      service.handler = new HeartBeatHandler(this);

      Looper.loop(); } catch (Exception e) {
    }
  }
}
