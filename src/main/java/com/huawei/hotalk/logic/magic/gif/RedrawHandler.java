/*
 * Handler whose every message just invalidates the GifView, so redraws requested from any thread
 * run on this handler's looper thread.
 */
package com.huawei.hotalk.logic.magic.gif;

import android.os.Handler;
import android.os.Message;

final class RedrawHandler extends Handler
{
  private GifView view;

  RedrawHandler(GifView paramGifView)
  {
    this.view = paramGifView;
  }

  @Override
  public final void handleMessage(Message paramMessage)
  {
    this.view.invalidate();
  }
}
