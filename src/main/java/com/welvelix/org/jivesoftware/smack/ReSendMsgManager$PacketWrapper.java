package com.welvelix.org.jivesoftware.smack;

import com.welvelix.org.jivesoftware.smack.packet.Packet;

/**
 * Holds a tracked packet and the action passed on at timeout. resendCount goes from 0 to 1 on
 * resend.
 */
class ReSendMsgManager$PacketWrapper
{
  private ReSendMsgManager manager;
  int action = -1;
  public Packet packet = null;
  int resendCount = 0;
  boolean needResend = false;

  public ReSendMsgManager$PacketWrapper(ReSendMsgManager manager, Packet packet, int action, boolean needResend)
  {
    this.manager = manager;
    this.packet = packet;
    this.action = action;
    this.needResend = needResend;
  }
}
