/*
 * One decoded frame: its bitmap, how long to show it in milliseconds, and a link to a next frame.
 */
package com.huawei.hotalk.logic.magic.gif;

import android.graphics.Bitmap;

public final class GifFrame
{
  public int delayMs;
  public Bitmap bitmap;
  public GifFrame next = null;

  public GifFrame(Bitmap paramBitmap, int paramInt)
  {
    this.bitmap = paramBitmap;
    this.delayMs = paramInt;
  }
}
