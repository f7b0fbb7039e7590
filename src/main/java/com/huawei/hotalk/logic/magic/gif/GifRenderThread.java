/*
 * Background loop that animates a GifView by reading and writing the view's package-private
 * fields. While animating is set and paused is not, it takes the decoder's next frame, stores its
 * bitmap as the view's current frame, and posts a message so the handler's thread redraws. It then
 * sleeps for that frame's delay. If the view has no decoder when the thread starts, run returns at
 * once.
 */
package com.huawei.hotalk.logic.magic.gif;

import android.os.Message;
import android.os.SystemClock;

final class GifRenderThread extends Thread
{
  private GifView view;

  GifRenderThread(GifView paramGifView)
  {
    this.view = paramGifView;
  }

  @Override
  public final void run()
  {
    GifFrame localGifFrame;
    long delayMs;
    Message localMessage;
    if (this.view.decoder != null)
      while (this.view.animating)
      {
        if (!this.view.paused)
        {
          GifDecoder localGifDecoder = this.view.decoder;
          localGifFrame = localGifDecoder.next();
          if (localGifFrame != null)
          {
            this.view.frame = localGifFrame.bitmap;
            delayMs = localGifFrame.delayMs;
            // With no handler the thread ends for good rather than animating frames it cannot
            // show.
            if (this.view.handler == null)
              return;
            localMessage = this.view.handler.obtainMessage();
            this.view.handler.sendMessage(localMessage);
            SystemClock.sleep(delayMs);
          }
        }
        else
        {
          // While paused it polls every 10 ms, so resuming takes effect quickly without busy
          // spinning.
          SystemClock.sleep(10L);
        }
      }
  }
}
