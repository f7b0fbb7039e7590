/*
 * Timer task that reports progress as breakpoint plus downloaded, out of breakpoint plus
 * contentLength, unless the owning download is canceled or paused.
 */
package com.huawei.hotalk.logic.bitmap;

import java.util.TimerTask;

final class ProgressTask extends TimerTask
{
  private HttpDownloadRequest owner;

  ProgressTask(HttpDownloadRequest request)
  {
    this.owner = request;
  }

  @Override
  public final void run()
  {
    if ((!this.owner.canceled) && (!this.owner.paused))
      this.owner.reportProgress(this.owner.breakpoint + this.owner.downloaded, 
        this.owner.breakpoint + this.owner.contentLength);
  }
}
