/*
 * Holds a pushed message's integer type, raw payload bytes and optional text, which stays null
 * unless given.
 */
package com.solnora.push.pushagent;

public final class PushMessage
{
  public int type;
  public byte[] data = null;
  public String text = null;

  PushMessage(int type, byte[] data)
  {
    this.type = type;
    this.data = data;
  }

  PushMessage(int type, byte[] data, String text) {
    this.type = type;
    this.data = data;
    this.text = text;
  }
}
