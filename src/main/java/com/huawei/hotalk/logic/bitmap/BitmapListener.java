/*
 * Receives either a decoded bitmap or the raw bytes of a JSON reply.
 */
package com.huawei.hotalk.logic.bitmap;

import android.graphics.Bitmap;

public abstract interface BitmapListener
{
  public abstract void onBitmapReceived(Bitmap bitmap);

  public abstract void onBytesReceived(byte[] bytes);
}
