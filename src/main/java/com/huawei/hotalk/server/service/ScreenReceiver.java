/*
 * Records each screen broadcast delivered to this receiver as SolnoraService.screenState and, for
 * screen off and screen on, posts an empty message with a what code to a StartupHandler built
 * around this receiver. User-present broadcasts update the state only, with no message posted.
 */
package com.huawei.hotalk.server.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.util.SolnoRaPrefs;

/**
 * Keeps SolnoraService.screenState in step with screen broadcasts and forwards screen on/off events
 * to StartupHandler.
 */
final class ScreenReceiver extends BroadcastReceiver
{
  /**
   * What codes for the handler's messages; onReceive posts 1 on screen off and 2 on screen on.
   */
  private final int screenOffWhat = 1;
  private final int screenOnWhat = 2;
  private final int userPresentWhat = 3;
  private Handler handler;
  final SolnoraService service;

  ScreenReceiver(SolnoraService paramSolnoraService)
  {
    this.service = paramSolnoraService;
    this.handler = new StartupHandler(this);
  }

  @Override
  public final void onReceive(Context paramContext, Intent paramIntent)
  {
    // Runs on every delivery, before any state change or message.
    SolnoRaPrefs.setContext(paramContext);
    // SolnoraService.onCreate registers this receiver for exactly these three actions.
    if (paramIntent.getAction().equals("android.intent.action.SCREEN_OFF"))
    {
      SolnoraService.screenState = ScreenState.Screen_Off;
      this.handler.sendEmptyMessage(screenOffWhat);
      Logger.debug("SolnoRaService", "receive android.intent.action.SCREEN_OFF");
    }
    else if (paramIntent.getAction().equals("android.intent.action.SCREEN_ON"))
    {
      SolnoraService.screenState = ScreenState.Screen_On;
      this.handler.sendEmptyMessage(screenOnWhat);
      Logger.debug("SolnoRaService", "receive android.intent.action.SCREEN_ON");
    }
    else if (paramIntent.getAction().equals("android.intent.action.USER_PRESENT"))
    {
      SolnoraService.screenState = ScreenState.Screen_UserPresent;
      Logger.debug("SolnoRaService", "receive android.intent.action.USER_PRESENT");
    }
  }
}
