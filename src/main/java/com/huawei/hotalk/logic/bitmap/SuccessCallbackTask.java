/*
 * Timer task that logs a line and then calls onSuccess on the owner's listener. A listener that is
 * not a DownloadCallback fails the cast.
 */
package com.huawei.hotalk.logic.bitmap;

import java.util.TimerTask;

import com.lorvitro.android.util.log.Logger;

final class SuccessCallbackTask extends TimerTask
{
  private HttpDownloadRequest owner;

  SuccessCallbackTask(HttpDownloadRequest request)
  {
    this.owner = request;
  }

  @Override
  public final void run()
  {
    Logger.log("bug 691----", "successDownloadCallback---------");
    ((DownloadCallback)this.owner.listener).onSuccess();
  }
}
