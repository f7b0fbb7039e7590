/*
 * Tracks sent packets by packet ID until they are answered, times out or is resent, using one
 * shared map guarded by LockObj. addPacket stores a packet and queues delayed check messages on
 * the service handler, and deleteTimeOutCheckMsg cancels them by matching the stored packet
 * object, so cancelling must happen before the entry is removed. While resending is allowed,
 * reSendMsg sends each pending packet once more. notifyTimeOut removes entries and reports them
 * through PacketDispatcher.dispatchFailure, and emptying the map ends the resend round.
 */
package com.welvelix.org.jivesoftware.smack;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.settings.XmppConnectionManager;
import com.huawei.hotalk.handler.ConnTimeoutHandler;
import com.huawei.hotalk.server.service.SolnoraService;
import com.welvelix.org.jivesoftware.smack.packet.Packet;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ReSendMsgManager
{
  private static final String TAG = "ReSendMsgManager";
  /**
   * Volatile so the double-checked creation in getInstance publishes a fully built object;
   * clearReSendManage sets it back to null so the next getInstance call builds a fresh manager.
   */
  private static volatile ReSendMsgManager instance = null;
  /**
   * Static and public, so every instance, including one replaced after clearReSendManage, locks on
   * the same object; Java monitors are reentrant, so methods that lock it can call getPacket and
   * rmPacket while holding it.
   */
  public static Object LockObj = new Object();
  private boolean bAllowResend = false;
  private LinkedHashMap resendMsg = new LinkedHashMap();
  /**
   * Manager-wide count of resend rounds, separate from each wrapper's resendCount; reSendMsg runs
   * only while it is at most zero.
   */
  private int resendCnt = 0;

  private ReSendMsgManager()
  {
  }

  public static ReSendMsgManager getInstance()
  {
    if (instance == null)
      synchronized (ReSendMsgManager.class)
      {
        if (instance == null)
          instance = new ReSendMsgManager();
      }
    return instance;
  }

  /**
   * The handler message carries the stored Packet, not the ID, so nothing is queued unless the ID
   * is already in the map.
   */
  private void sendTimeOutCheckMsg(String packetId, int what, int delayMillis)
  {
    if ((packetId == null) || ("".equals(packetId)))
      return;
    if (SolnoraService.getInstance() == null)
    {
      Logger.debug("ReSendMsgManager", "service has not been created");
    }
    else
    {
      ConnTimeoutHandler handler = SolnoraService.getInstance().getSolnoraHandler();
      if (handler != null)
      {
        Packet packet = getPacket(packetId);
        if (packet != null)
          handler.sendMessageDelayed(handler.obtainMessage(what, packet), delayMillis);
      }
    }
  }

  /**
   * Nothing is stored unless track is true and both the ID and the packet are given; an existing
   * ID is overwritten.
   */
  public void addPacket(String packetId, Packet packet, int action, boolean track, boolean needResend)
  {
    if ((this.resendMsg != null) && (packetId != null) && (!packetId.equals("")) && (packet != null) && (track))
    {
      if (SolnoraService.getInstance() == null)
      {
        Logger.debug("ReSendMsgManager", "service has not been created");
      }
      else
      {
        PacketWrapper packetWrapper = new PacketWrapper(this, packet, action, needResend);
        synchronized (LockObj)
        {
          this.resendMsg.put(packetId, packetWrapper);
        }
        // With heartbeat off a 101 check is queued after 10000 ms, and a 100 check after 30000 ms
        // is always queued.
        if (!XmppConnectionManager.getInstance().isHeartBeatEnabled())
          sendTimeOutCheckMsg(packetId, 101, 10000);
        sendTimeOutCheckMsg(packetId, 100, 30000);
      }
    }
  }

  public void clearReSendManage()
  {
    resetReSendCnt();
    clearReSendMsg();
    this.bAllowResend = false;
    instance = null;
  }

  public void clearReSendMsg()
  {
    if (!isEmpty())
      synchronized (LockObj)
      {
        this.resendMsg.clear();
      }
  }

  /**
   * The stored packet is looked up to match queued messages, so calling this after rmPacket finds
   * nothing and cancels nothing.
   */
  public void deleteTimeOutCheckMsg(String packetId)
  {
    if ((packetId == null) || ("".equals(packetId)))
      return;
    if (SolnoraService.getInstance() == null)
    {
      Logger.debug("ReSendMsgManager", "service has not been created");
    }
    else
    {
      ConnTimeoutHandler handler = SolnoraService.getInstance().getSolnoraHandler();
      if (handler != null)
      {
        Packet packet = getPacket(packetId);
        if (packet != null)
        {
          if (!XmppConnectionManager.getInstance().isHeartBeatEnabled())
          {
            if (handler.hasMessages(101, packet))
              handler.removeMessages(101, packet);
            if (handler.hasMessages(102, packet))
              handler.removeMessages(102, packet);
          }
          if (handler.hasMessages(100, packet))
            handler.removeMessages(100, packet);
        }
      }
    }
  }

  public Packet getPacket(String packetId)
  {
    Packet packet = null;
    if ((this.resendMsg != null) && (packetId != null) && (!packetId.equals("")))
      synchronized (LockObj)
      {
        if (this.resendMsg.containsKey(packetId))
          packet = ((PacketWrapper)this.resendMsg.get(packetId)).packet;
      }
    return packet;
  }

  /**
   * Returns -1 when the ID is missing or empty.
   */
  public int getPacketAction(String packetId)
  {
    int action = -1;
    if ((this.resendMsg != null) && (packetId != null) && (!packetId.equals("")))
      synchronized (LockObj)
      {
        if (this.resendMsg.containsKey(packetId))
          action = ((PacketWrapper)this.resendMsg.get(packetId)).action;
      }
    return action;
  }

  public int getReSendCnt()
  {
    return this.resendCnt;
  }

  /**
   * Reads the map without taking LockObj.
   */
  public boolean isEmpty()
  {
    return this.resendMsg == null ? true : this.resendMsg.isEmpty();
  }

  public boolean isPacketExist(String packetId)
  {
    boolean exists = false;
    if (this.resendMsg != null)
      if ((packetId != null) && (!packetId.equals("")))
        synchronized (LockObj)
        {
          exists = this.resendMsg.containsKey(packetId);
        }
    return exists;
  }

  public boolean isResendAllowed()
  {
    return this.bAllowResend;
  }

  public void notifyTimeOut(String packetId)
  {
    if ((packetId != null) && (!packetId.equals("")) && (!isEmpty()))
      synchronized (LockObj)
      {
        // Cancelling runs first because deleteTimeOutCheckMsg needs the entry still in the map.
        deleteTimeOutCheckMsg(packetId);
        PacketWrapper packetWrapper = (PacketWrapper)this.resendMsg.get(packetId);
        rmPacket(packetId);
        Logger.debug("ReSendMsgManager", "TIMEOUT packetid = " + packetId);
        if (packetWrapper != null)
          com.huawei.hotalk.iflayer.PacketDispatcher.dispatchFailure(packetWrapper.packet, packetWrapper.action);
      }
  }

  /**
   * With skipPendingResend true, an entry with needResend true and resendCount 0 is kept for a
   * later resend; once resendCount is 1 it is failed like any other.
   */
  public void notifyTimeOut(boolean skipPendingResend)
  {
    if (!isEmpty())
      synchronized (LockObj)
      {
        Iterator iterator = this.resendMsg.entrySet().iterator();
        while (iterator.hasNext())
        {
          Map.Entry entry = (Map.Entry)iterator.next();
          PacketWrapper packetWrapper = (PacketWrapper)entry.getValue();
          // Packets that may still be resent once are kept when skipping
          if ((!skipPendingResend) || (!packetWrapper.needResend) || (packetWrapper.resendCount > 0))
          {
            String packetId = (String)entry.getKey();
            deleteTimeOutCheckMsg(packetId);
            // The iterator removes the entry first, so rmPacket finds no key and skips its flag
            // reset; the check below repeats that reset.
            iterator.remove();
            rmPacket(packetId);
            this.resendMsg.remove(packetId);
            if ((isEmpty()) && (this.bAllowResend))
            {
              this.bAllowResend = false;
              resetReSendCnt();
            }
            Logger.debug("ReSendMsgManager", "TIMEOUT packetid = " + packetId);
            com.huawei.hotalk.iflayer.PacketDispatcher.dispatchFailure(packetWrapper.packet, packetWrapper.action);
          }
        }
      }
  }

  public void reSendMsg()
  {
    // Incrementing resendCnt first means a second call does nothing until resetReSendCnt runs,
    // either directly or when the map empties.
    if ((this.bAllowResend) && (!isEmpty()) && (this.resendCnt <= 0))
    {
      Logger.debug("ReSendMsgManager", "resend Message");
      this.resendCnt = (1 + this.resendCnt);
      synchronized (LockObj)
      {
        Iterator iterator = this.resendMsg.entrySet().iterator();
        while (iterator.hasNext())
        {
          Map.Entry entry = (Map.Entry)iterator.next();
          PacketWrapper packetWrapper = (PacketWrapper)entry.getValue();
          // Each packet is resent at most once: resendCount goes from 0 to 1 and is never lowered
          // here.
          if ((packetWrapper == null) || (!packetWrapper.needResend) || (packetWrapper.resendCount > 0))
            continue;
          packetWrapper.resendCount = (1 + packetWrapper.resendCount);
          // Unlike addPacket, the 101 check is queued here whatever the heartbeat setting.
          sendTimeOutCheckMsg(packetWrapper.packet.getPacketID(), 101, 10000);
          Logger.debug("ReSendMsgManager", "resend packetid = " + packetWrapper.packet.getPacketID());
          XmppConnectionManager.getInstance().sendPacket(packetWrapper.packet);
        }
      }
    }
  }

  /**
   * Removing pending 103 messages before posting leaves one 103 queued by this method however
   * often it is called.
   */
  public void reSendTimeoutMessage()
  {
    if (SolnoraService.getInstance() == null)
      Logger.debug("ReSendMsgManager", "service has not been created");
    else if (this.bAllowResend)
    {
      if (!isEmpty())
      {
        ConnTimeoutHandler handler = SolnoraService.getInstance().getSolnoraHandler();
        if (handler != null)
        {
          handler.removeMessages(103);
          handler.sendEmptyMessage(103);
        }
      }
    }
  }

  public void resetReSendCnt()
  {
    this.resendCnt = 0;
  }

  public void rmPacket(String packetId)
  {
    if (this.resendMsg != null)
      if ((packetId != null) && (!packetId.equals("")))
        synchronized (LockObj)
        {
          if (this.resendMsg.containsKey(packetId))
          {
            this.resendMsg.remove(packetId);
            // When the last entry leaves while resending is allowed, the round ends: the flag
            // clears and resendCnt goes back to 0.
            if ((isEmpty()) && (this.bAllowResend))
            {
              this.bAllowResend = false;
              resetReSendCnt();
            }
          }
        }
  }

  public void setResendAllowed(boolean bAllowResend)
  {
    this.bAllowResend = bAllowResend;
  }

  /**
   * Holds one tracked packet with its action code, whether it may be resent, and how many times
   * reSendMsg has resent it.
   */
  static class PacketWrapper
  {
    private ReSendMsgManager manager;
    int action = -1;
    public Packet packet = null;
    int resendCount = 0;
    boolean needResend = false;

    public PacketWrapper(ReSendMsgManager manager, Packet packet, int action, boolean needResend)
    {
      this.manager = manager;
      this.packet = packet;
      this.action = action;
      this.needResend = needResend;
    }
  }
}
