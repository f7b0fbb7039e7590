/*
 * Handles every packet the XMPP connection receives. It logs the packet's XML, refreshes the
 * manager's lastReceiveTime when heartbeat is enabled, and then hands the packet to
 * PacketDispatcher.
 */
package com.huawei.hotalk.settings;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.iflayer.PacketDispatcher;
import com.welvelix.org.jivesoftware.smack.PacketListener;
import com.welvelix.org.jivesoftware.smack.packet.Packet;

/**
 * 接收数据包
 * 
 */
final class ReceivePacketListener implements PacketListener 
{
		private XmppConnectionManager manager;
		
		/**
		 * 构造函数
		 * @param manager 连接管理器
		 */
		ReceivePacketListener(XmppConnectionManager manager)
		{
			this.manager = manager;
		}

		@Override
		public void processPacket(Packet packet) 
		{
			//输出收取的数据包
			Logger.debug("XmppConnManager", "ReceivePacket:" +packet.toXML().toString());
			//修改最后的时间
			if (manager.isHeartBeatEnabled() == true)
			{
				// Writes straight into the package-private field; getLastReceiveTime reads the
				// value back.
				manager.lastReceiveTime = System.currentTimeMillis();
			}
			
			PacketDispatcher.dispatch(packet, 4);
		}
	}
