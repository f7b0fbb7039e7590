/*
 * Packet filter whose accept returns true for every packet; XmppConnectionManager.initConnection
 * registers it with ReceivePacketListener, so that listener receives all incoming packets.
 */
package com.huawei.hotalk.settings;

import com.welvelix.org.jivesoftware.smack.filter.PacketFilter;
import com.welvelix.org.jivesoftware.smack.packet.Packet;

/**
 * 过滤器类
 * 
 */
final class AcceptAllFilter implements PacketFilter 
{
		private XmppConnectionManager manager;
		AcceptAllFilter(XmppConnectionManager manager)
		{
			this.manager = manager;
		}

		///不进行过滤
		@Override
		public boolean accept(Packet packet)
		{
			return true;
		}
	}
