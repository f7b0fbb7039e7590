/*
 * Callback through which a decoder reports a status flag and an integer code.
 */
package com.huawei.hotalk.logic.magic.gif;

public abstract interface FrameListener
{
  public abstract void onFrameStatus(boolean paramBoolean, int paramInt);
}
