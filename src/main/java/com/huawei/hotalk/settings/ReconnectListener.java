/*
 * Connection listener that XmppConnectionManager.ensureConnected registers after a successful
 * connect. Only an error close does anything: it asks the manager to schedule a delayed reconnect.
 * The other callbacks are empty.
 */
package com.huawei.hotalk.settings;

import com.welvelix.org.jivesoftware.smack.ConnectionListener;

/**
 * ReConnect 监听类
 * 
 */
final class ReconnectListener implements ConnectionListener 
{
		private XmppConnectionManager manager;
		
		/**
		 * 构造函数
		 * @param manager 连接管理器
		 */
		ReconnectListener(XmppConnectionManager manager)
		{
			this.manager = manager;
		}

		@Override
		public void connectionClosed() 
		{	
		}

		@Override
		public void connectionClosedOnError(Exception e) 
		{
			//重新调度连接
			manager.scheduleReconnect();
		}

		@Override
		public void reconnectingIn(int seconds) 
		{
		}

		@Override
		public void reconnectionFailed(Exception e) 
		{
		}

		@Override
		public void reconnectionSuccessful() 
		{
		}
	}
