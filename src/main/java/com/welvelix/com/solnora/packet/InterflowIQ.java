/*
 * Base class for request IQs whose replies are reported to an Android Handler. request records the
 * message code and checks that the shared XMPP connection is connected and authenticated. It then
 * either posts message 12345 with getServerErrorExtraData or passes itself to sendRequest. The
 * listener built by initListeners accepts only a packet with this IQ's packet ID and hands it to
 * handlePacket, which fills fields through the subclass's copyFieldsFrom. It then posts a message
 * coded requestCode carrying getExtraData.
 */
package com.welvelix.com.solnora.packet;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.huawei.hotalk.settings.XmppConnectionManager;
import com.welvelix.org.jivesoftware.smack.PacketListener;
import com.welvelix.org.jivesoftware.smack.filter.PacketFilter;
import com.welvelix.org.jivesoftware.smack.packet.IQ;
import com.welvelix.org.jivesoftware.smack.packet.Packet;

public abstract class InterflowIQ extends IQ
{
	protected Class packetClass;
	
	public static final int IQ_MESSAGE_CHECK_EXIST=0X10001;
	
	public static final int IQ_MESSAGE_BASE = 0X10000;

	public static final int IQ_MESSAGE_SERACH_CONTACTS=0X10002;
	
	
	protected Handler handler;
	
	private PacketListener packetListener = null;
	private PacketFilter packetFilter = null;
	
	/**
	 * Stays at IQ_MESSAGE_BASE until request is called; the listener posts to the handler only for
	 * codes above it, e.g. 0x10001 but not 0x10000.
	 */
	int requestCode = IQ_MESSAGE_BASE;
	
	public InterflowIQ() {
	}
	
	protected final void initListeners() 
	{
		packetListener = new PacketListener() {
			public void processPacket(Packet packet) {
				if (packet == null || !getPacketID().equals(packet.getPacketID())) {
					return;
				}

				handlePacket(packet); 
				
				// 结果消息已经接收到，则向界面发送消息,转换结果即可
				if ( handler != null && IQ_MESSAGE_BASE < requestCode) {
					Message message = handler.obtainMessage(requestCode); 
					Bundle extraData = getExtraData(packet);
					if( extraData != null ) {
						message.setData( extraData );
					}
					handler.sendMessage(message);
				} 
			}
		};
		packetFilter = new PacketFilter() {
			public boolean accept(Packet packet) {
				// True for every packet whenever packetClass is a Packet subtype, so matching
				// rests on the packet ID check in the listener.
				return Packet.class.isAssignableFrom(packetClass);
			}
		};	
	}
	
	public boolean isConnectionOk() {
		return XmppConnectionManager.getInstance().isConnected() && XmppConnectionManager.getInstance().isAuthenticated2();
	}
	
	protected void handlePacket(Packet packet) 
	{	
		copyFieldsFrom(packet);
	}
	
	protected abstract void copyFieldsFrom(Packet packet);
	
	public Bundle getExtraData(Packet packet) {
		return null;
	}
	
	public Bundle getServerErrorExtraData()
	{
		return null;
	}
	
	public void removePacketListener() 
	{
	}

	public void request(int requestCode)
	{
		this.requestCode = requestCode;

		if (!isConnectionOk())
		{
			if (handler != null)
			{
				Message msg = handler.obtainMessage(12345);
				Bundle data = getServerErrorExtraData();
				if( data != null ) {
					msg.setData(data);
				}
				handler.sendMessage(msg);
			}
			// 界面需要做：提示确保网络畅通等
		} 
		else
		{
			sendRequest(this);
		}
	}
	
	public void sendRequest( Packet packet ) {
		
	}

};
