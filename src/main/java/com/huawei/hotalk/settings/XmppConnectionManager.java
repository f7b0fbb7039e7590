/*
 * Singleton that owns the app's single XMPP connection and its state, and times reconnects,
 * re-authentication, delayed disconnects and heartbeats by posting numbered messages to handlers
 * from SolnoraService. Sending goes through sendPacket or sendPacketWithResend. These call
 * initConnection to build the connection when needed, ensureConnected to open it, and
 * authenticate2 to log in with GlobalState.sid or serviceToken before the packet is written.
 * Setup, the guarded write and teardown synchronize on the static lock, while authenticate2
 * synchronizes on the instance. When the service or its handler is absent, the scheduling helpers
 * log and return without acting.
 */
package com.huawei.hotalk.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.config.ServerConfig;
import com.huawei.hotalk.handler.ConnTimeoutHandler;
import com.huawei.hotalk.handler.ReConnectHandler;
import com.huawei.hotalk.server.service.SolnoraService;
import com.welvelix.org.jivesoftware.smack.Connection;
import com.welvelix.org.jivesoftware.smack.ConnectionConfiguration;
import com.welvelix.org.jivesoftware.smack.ConnectionListener;
import com.welvelix.org.jivesoftware.smack.PacketListener;
import com.welvelix.org.jivesoftware.smack.ReSendMsgManager;
import com.welvelix.org.jivesoftware.smack.XMPPConnection;
import com.welvelix.org.jivesoftware.smack.XMPPException;
import com.welvelix.org.jivesoftware.smack.filter.PacketFilter;
import com.welvelix.org.jivesoftware.smack.packet.IQ;
import com.welvelix.org.jivesoftware.smack.packet.Packet;
import com.welvelix.org.jivesoftware.smack.packet.Verify;
import com.welvelix.org.jivesoftware.smack.packet.VerifyCode;
import com.welvelix.org.jivesoftware.smack.packet.XmppPing;

/**
 * 连接管理类，用于保存连接、断连、及主要的长连接API调用
 * 
 */
public final class XmppConnectionManager 
{
	/**
	 * Created eagerly during class loading, before the static block assigns lock, so the
	 * constructor must not touch lock.
	 */
	private static XmppConnectionManager INSTANCE = new XmppConnectionManager();
	/**
	 * Guards connection, connectionConfig, the listeners and connState in initConnection,
	 * ensureConnected, closeConnection, onDisconnected and the final write in sendPacket.
	 */
	private static Object lock;

    /**
     * Null before initConnection and after closeConnection.
     */
    private XMPPConnection connection;
    private ConnectionConfiguration connectionConfig;
    private PacketListener packetListener;
    private PacketFilter packetFilter;
    private ConnectionListener connectionListener = null;
    private Context context;
    /**
     * Becomes connect_init in initConnection and connecting then connected in ensureConnected. It
     * becomes disconnected on a connect failure or in onDisconnected, and no_connection again in
     * closeConnection.
     */
    private ConnectionState connState;
    private AuthState authState;
    /**
     * When true, the next failed authenticate2 clears GlobalState.sid and serviceToken and resets
     * this flag instead of queuing a retry.
     */
    private boolean authRetryEnabled;
    /**
     * Set by closeConnection and cleared by initConnection and onDisconnected; scheduleHeartBeat
     * queues nothing while it is true.
     */
    private boolean closedByUser;
    
    /**
     * Package-private; it gates heartbeat scheduling and cancelling, and whether
     * ReceivePacketListener updates lastReceiveTime.
     */
    boolean heartBeatEnabled;
    /**
     * Milliseconds from System.currentTimeMillis, written by ReceivePacketListener; it stays 0
     * until a packet arrives while heartbeat is enabled.
     */
    long lastReceiveTime;
    
    private XmppConnectionManager()
    {
    	connection = null;
    	connectionConfig = null;
    	packetListener = null;
    	packetFilter = null;
    	context = null;
    	connState = ConnectionState.no_connection;
    	authState = AuthState.no_auth;
    	authRetryEnabled = false;
    	heartBeatEnabled = false;
    	lastReceiveTime = 0;
    }
    
    public static XmppConnectionManager getInstance()
    {
    	return INSTANCE;
    }
    
    static
    {
    	lock = new Object();
    }
    
    /**
	 * xmpp重连
	 * @param authNeeded 随重连消息一起发送的参数
	 */
    public static void triggerReconnect(Boolean authNeeded)
    {
        if (SolnoraService.getInstance() == null) 
        {
        	Logger.debug("XmppConnManager", "service has not been created");
        	return;
        }
        ReConnectHandler handler = SolnoraService.getInstance().getReconnHandler();
        if (handler != null) 
        {
            // Removing queued messages 1 and 3 first leaves this new message 1 as the only pending
            // reconnect, so repeated triggers do not stack.
            cancelPendingReconnects();
            Message msg = new Message();
            msg.what = 1;
            // The Boolean travels in msg.obj for the reconnect handler; the delayed message 1 that
            // scheduleReconnect posts carries no object.
            msg.obj = authNeeded;
            handler.sendMessage(msg);
        }
    }
    
    /**
	 * xmpp请求断开
	 */
    public static void requestDisconnect()
    {
        if (SolnoraService.getInstance() == null) 
        {
        	Logger.debug("XmppConnManager", "service has not been created");
        	return;
        }
        ReConnectHandler handler = SolnoraService.getInstance().getReconnHandler();
        if (handler != null) 
        {
        	cancelPendingReconnects();
            // Message 4 is the same one scheduleDisconnect posts with a delay; here it is queued
            // with no delay.
            handler.sendEmptyMessage(4);
        }
    }
    
    /**
	 * xmpp取消ping
	 */
    public static void cancelPing()
    {
    	if (SolnoraService.getInstance() == null) 
    	{
    		return;
    	}
    	ConnTimeoutHandler handler = SolnoraService.getInstance().getSolnoraHandler();
        if (handler != null) 
        {
            // Removes every pending copy of the 2000 ms message 102 that sendPing posts.
            handler.removeMessages(102);
        }
    }
    
    /**
	 * xmpp设置断开
	 */
    public static void scheduleDisconnect()
    {
		if (SolnoraService.getInstance() == null) 
		{
			Logger.debug("XmppConnManager", "service has not been created");
			return;
		}
		ReConnectHandler handler = SolnoraService.getInstance().getReconnHandler();
		if (handler != null) 
		{
			//设置5分钟断开
			Logger.debug("XmppConnManager", "Estabish 5 mins to disconnect!");
			// 5*60*1000 = 300000 ms. Earlier pending copies of message 4 are not removed, so
			// several can be queued; cancelScheduledDisconnect removes them all together.
			handler.sendEmptyMessageDelayed(4, 5*60*1000);
		}
    }
    
    /**
	 * xmpp断开设置取消
	 */
    public static void cancelScheduledDisconnect()
    {
    	if (SolnoraService.getInstance() == null) 
    	{
    		Logger.debug("XmppConnManager", "service has not been created");
    		return;
    	}
    	ReConnectHandler handler = SolnoraService.getInstance().getReconnHandler();
		if (handler != null && handler.hasMessages(4)) 
		{
			//取消5分钟断开
			Logger.debug("XmppConnManager", "cancel 5 mins to disconnect!");
			handler.removeMessages(4);
		}
    }
    
    /**
	 * xmpp是否设置了断开
	 * @return true表示设置,false表示未设置
	 */
    public static boolean hasScheduledDisconnect()
    {
    	 if (SolnoraService.getInstance() == null) 
    	 {
     		Logger.debug("XmppConnManager", "service has not been created");
     		return false;
     	 }
    	 ReConnectHandler handler = SolnoraService.getInstance().getReconnHandler();
	     // True while any message 4 is queued, whether scheduleDisconnect or requestDisconnect
	     // posted it.
	     return handler != null ? handler.hasMessages(4) : false;
    }
    
    /**
	 * xmpp取消所有的重连
	 */
    private static void cancelPendingReconnects()
    {
    	// Clears queued messages 1 and 3 but leaves messages 4 and 5 in place. It runs before a
    	// new message 1 is posted and from closeConnection.
    	if (SolnoraService.getInstance() == null) 
    	{
    		Logger.debug("XmppConnManager", "service has not been created");
    		return;
    	}
		ReConnectHandler handler = SolnoraService.getInstance().getReconnHandler();
		if (handler != null) 
		{
			//判断是否有重连
			if (handler.hasMessages(1))
			{
				handler.removeMessages(1);
			}
			//判断是否有鉴权
			if (handler.hasMessages(3))
			{
				handler.removeMessages(3);
			}
		}
	}
    
    /**
	 * 发送数据包
	 * @param packet 数据包
	 * @return 返回值为错误码
	 */
	public final int sendPacket(Packet packet)
    {
		boolean connected;
		
		// Error codes: -20 for a null packet; -21 when no connection can be opened or it became
		// null before the write; -22 when authentication is required but fails; 0 when the packet
		// was handed to the connection.
		if (packet == null)
		{
			return -20;
		}
		
		//是否已经连接
    	connected = isConnected();
    	if (!connected)
    	{
    		//初始化连接并且确保
	    	initConnection();
	    	// ensureConnected returns false both when a connect fails, which has already queued a
	    	// reconnect, and when a reconnect message is pending.
	    	if (!ensureConnected())
	    	{
	    		return -21;
	    	}
    	}
    	
    	//只有非Verify/VerifyCode/XmppPing的包才需要鉴权
    	boolean needAuth = !(packet instanceof Verify) && !(packet instanceof VerifyCode) && !(packet instanceof XmppPing);
    	
    	//是否已经鉴权，没有进行一次鉴权
    	if (needAuth && !isAuthenticated2())
    	{
    		// Only one attempt is made; its return code is ignored, and the authenticated state is
    		// read again below.
    		authenticate2();
    	}
    	
    	if (needAuth && !isAuthenticated2()) 
    	{
    		return -22;
    	}
    	
    	// Checked again under lock because closeConnection may set connection to null between the
    	// checks above and this write.
    	synchronized (lock)
    	{
    		if (connection == null)
    		{
    			return -21;
    		}
    		connection.sendPacket(packet);
    	}
    	return 0;
    }
    
	/**
	 * 发送数据包，并且进行消息重发
	 * @param packet 数据包
	 * @param cmdID 命令ID
	 * @param checkStatus 传递给重发管理器的标志
	 * @return 返回值为错误码
	 */
    public final int sendPacketWithResend(Packet packet,int cmdID, boolean checkStatus) 
    {
    	// Follows the same connect and authenticate steps, with the same error codes, as
    	// sendPacket. The difference is that the packet is first registered with ReSendMsgManager
    	// under its packet ID and cmdID, and only then written.
    	boolean connected;
    	
    	if (packet == null)
		{
			return -20;
		}
    	
		//是否已经连接
    	connected = isConnected();
    	if (!connected)
    	{
    		//初始化连接并且确保
	    	initConnection();
	    	if (!ensureConnected())
	    	{
	    		return -21;
	    	}
    	}
    	
    	//只有非Verify/VerifyCode/XmppPing的包才需要鉴权
    	boolean needAuth = !(packet instanceof Verify) && !(packet instanceof VerifyCode) && !(packet instanceof XmppPing);
    	
    	//是否已经鉴权，没有进行一次鉴权
    	if (needAuth && !isAuthenticated2())
    	{
    		authenticate2();
    	}
    	
    	if (needAuth && !isAuthenticated2()) 
    	{
    		return -22;
    	}

    	//添加列表进行重发
        ReSendMsgManager.getInstance().addPacket(packet.getPacketID(), packet, cmdID, true, checkStatus);
        //发送数据包
        connection.sendPacket(packet);
        return 0;
    }
    
    /**
	 * 设置上下文
	 * @param context 上下文
	 */
	public final void setContext(Context context)
	{
		this.context = context;
	}

	/**
	 * 设置鉴权失败时的处理标志
	 * @param enable true表示下次鉴权失败时不再重试并清除sid和service token
	 */
	public final void setAuthRetryEnabled(boolean enable)
	{
		this.authRetryEnabled = enable;
	}
	
    /**
	 * 获取上下文
	 * @return 返回值为上下文
	 */
	public final Context getContext()
	{
		return this.context;
	}
	
    public final Connection getConnection()
    {
    	return this.connection;
    }
    
    /**
	 * 获取连接状态
	 * @return 返回值为连接状态
	 */
    public final ConnectionState getConnState()
    {
    	return this.connState;
    }
    
    /**
	 * 获取鉴权状态
	 * @return 返回值为鉴权状态
	 */
    public final AuthState getAuthState()
    {
    	return this.authState;
    }

    /**
	 * 初始化连接XMPP
	 */
    public final void initConnection()
	{
		// Does nothing when a connection already exists, so repeated calls from the send paths
		// cost little. It only builds the connection; ensureConnected opens it.
		synchronized (lock) 
		{
			//没有创建的话创建
			if (connection == null) 
			{
				Logger.debug("XmppConnManager", "init connection");
				connectionConfig = new ConnectionConfiguration("xmpp.example",
						ServerConfig.xmppPort, "xmpp.example");//进行连接配置设置
				connectionConfig.setSASLAuthenticationEnabled(true);
				connectionConfig.setCompressionEnabled(true);
				// Library auto-reconnect is off, so recovery after an error close runs through
				// ReconnectListener and scheduleReconnect.
				connectionConfig.setReconnectionAllowed(false);
				connectionConfig.setDebuggerEnabled(false);

				closedByUser = false;
				//创建连接
				connection = new XMPPConnection(connectionConfig);

				connState = ConnectionState.connect_init;

				//创建相应的监听器
				if (packetListener == null || packetFilter == null) 
				{
					packetListener = new ReceivePacketListener(this);
					packetFilter = new AcceptAllFilter(this);
					//添加监听器
					PacketListener packetListener = this.packetListener;
					PacketFilter packetFilter = this.packetFilter;
					if (packetListener != null && packetFilter != null && connection != null)
					{
						connection.addPacketListener(packetListener, packetFilter);
					}
				}
			}
		}
	}
    
    /**
	 * 保证连接xmpp服务器
	 * @return 如果没有出错返回值为true
	 */
    public final boolean ensureConnected()
    {
    	// Returns true if already connected or a connect has just succeeded. Returns false when
    	// connection is null, when a message 1 is already pending, or when connect throws; in that
    	// last case connState becomes disconnected and a reconnect is scheduled.
    	boolean hasReconnMsg = false;
    	synchronized (lock) 
    	{
	    	try 
	    	{
	    		//已经连接就直接返回true
				if (connection != null && connection.isConnected())
				{
					return true;
				}
				
				//检查是否有重连消息
				if (SolnoraService.getInstance() == null) 
				{
		    		Logger.debug("XmppConnManager", "service has not been created");
		    	}
				else
				{
					ReConnectHandler handler = SolnoraService.getInstance().getReconnHandler();
					if (handler != null) 
					{
						hasReconnMsg = handler.hasMessages(1);
					}
				}
				
				// A pending message 1 means a delayed reconnect is already queued, so this call
				// leaves the connect to it and reports false.
				if (hasReconnMsg)
				{
					Logger.debug("XmppConnManager", "has reconn msg");
					return false;
				}
				else if (connection != null && !connection.isConnected())
				{
					Logger.debug("XmppConnManager", "connecting to server");
					//正在连接
					connState = ConnectionState.connecting;
					//进行连接XMPP服务器
					connection.connect();	
					//已经连接
					Logger.debug("XmppConnManager", "connectted");
					connState = ConnectionState.connected;
					//创建监听器
					if (connectionListener == null)
					{
						// Registered once per connection, because closeConnection resets
						// connectionListener to null.
						connectionListener = new ReconnectListener(this);
						ConnectionListener connectionListener = this.connectionListener;
						if (connection != null)
						{
							connection.addConnectionListener(connectionListener);
						}
					}
					//设置重试时间为1
					ReConnectHandler.retryInterval = 1;
					// retryInterval, just reset to 1, is the multiplier scheduleReconnect applies
					// to reconnectDelayMs, so the first reconnect after a later failure waits one
					// reconnectDelayMs.
					return true;
				}
				return false;
			} 
	    	catch (XMPPException e) 
	    	{
				e.printStackTrace();
				//断开连接
				this.connState = ConnectionState.disconnected;
				//15s后定时连接
				Logger.error("XmppConnManager", "connect failed, after 15s will try to reconnect");
				// Called while lock is still held; scheduleReconnect only broadcasts and posts
				// handler messages.
				scheduleReconnect();
			}
			return false;
		}
    }
    
    /**
	 * 关闭连接
	 */
    public final void closeConnection()
    {
    	// Pending reconnect and re-authentication messages and the heartbeat are cancelled before
    	// the disconnect, so none is left queued afterwards. The listeners are removed first, so
    	// the ReconnectListener removed here gets no callback from this disconnect.
    	synchronized (lock) 
    	{
			//停止重连
			closedByUser = true;
			GlobalState.sessionData = null;
			cancelPendingReconnects();
			//停止心跳
			cancelHeartBeat();
			//删除数据包监听器
			PacketListener packetListener = this.packetListener;
			if (connection != null && packetListener != null)
			{
				connection.removePacketListener(packetListener);
				// Only the filter is set to null while packetListener keeps its old object; the
				// null filter makes initConnection build and register a new pair on the next
				// connection.
				packetFilter = null;
			}
			//删除连接监听器
			ConnectionListener connectionListener = this.connectionListener;
			if (connection != null)
			{
				connection.removeConnectionListener(connectionListener);
			}
			
			this.connectionListener = null;
			//进行断开
			if (connection != null)
			{
				connection.disconnect(null);
			}
			// With connection null, the next sendPacket goes through initConnection and builds a
			// new connection; authState is not reset here.
			connState = ConnectionState.no_connection;
			connectionConfig = null;
			connection = null;
		}
    }
    
    /**
	 * 断开
	 */
    public final void onDisconnected()
    {
    	synchronized (lock) 
    	{
			// Unlike closeConnection, this keeps the connection object and the listeners and sets
			// closedByUser to false, so heartbeats can be scheduled again. With no connection it
			// does nothing.
			if (connection != null)
			{
				//断开连接
				closedByUser = false;
				connState = ConnectionState.disconnected;
				//取消心跳
				cancelHeartBeat();
				//执行断连
				connection.doWithDisConn();
			}
		}
    }

    /**
	 * 用户是否关闭连接
	 * @return true表示用户主动关闭了连接
	 */
    public final boolean isClosedByUser()
    {
    	return this.closedByUser;
    }
    
    /**
	 * 心跳是否可用
	 * @return true表示可用,false表示不可用
	 */
    public final boolean isHeartBeatEnabled()
    {
    	return this.heartBeatEnabled;
    }
    
    /**
	 * 最后收包时间
	 * @return 返回时间值
	 */
    public final long getLastReceiveTime()
    {
    	return this.lastReceiveTime;
    }
    
    /**
	 * 进行鉴权
	 * @return 不为0表示鉴权失败,否则为成功
	 */
    public final synchronized int authenticate2()
	{
    	// Returns 0 on success or when already authenticated, and -21 when not connected. Returns
    	// -22 otherwise: when a message 3 retry is pending, when no sid or service token is
    	// stored, or after an XMPPException.
    	try 
    	{
			if (!isConnected()) 
			{
				Logger.debug("XmppConnManager", "have not create connection");
				return -21;
			}
			
			if (isAuthenticated2()) 
			{
				Logger.debug("XmppConnManager", "Service is already authenticated. Incorrect call");
				return 0;
			}
	    	
			boolean hasAuthMsg = false;
			//检查是否有鉴权消息
			if (SolnoraService.getInstance() == null) 
			{
	    		Logger.debug("XmppConnManager", "service has not been created");
	    	}
			else
			{
				ReConnectHandler handler = SolnoraService.getInstance().getReconnHandler();
				if (handler != null) 
				{
					hasAuthMsg = handler.hasMessages(3);
				}
			}
			
			// A queued message 3 means a delayed retry already exists, so this call declines
			// rather than authenticate twice.
			if (hasAuthMsg)
			{
				Logger.debug("XmppConnManager", "has authenticate msg");
				return -22;
			}
			
			//获取sid和service token
			String sid = GlobalState.sid;//sid
			String serverToken = GlobalState.serviceToken;//service token
			
			//sid和service 都为空
			if ((sid == null || "".equals(sid))
					&& (serverToken == null || "".equals(serverToken)))
			{
				// With neither credential stored, resending of ReSendMsgManager's queued messages
				// is enabled and started before returning -22.
				if (!ReSendMsgManager.getInstance().isEmpty())
				{			
					ReSendMsgManager.getInstance().setResendAllowed(true);
					ReSendMsgManager.getInstance().reSendTimeoutMessage();
				}
				
				Logger.debug("XmppConnManager", "user has not registered!");
				return -22;
			}
			
			// sid takes priority; the service token is used only when sid is null or empty. For
			// example, sid "abc" with a token also set authenticates by sid alone. Both branches
			// use the resource solnora_android_ plus GlobalState.resourceId.
			if (sid != null && !sid.equals(""))
			{//sid
				Logger.debug("XmppConnManager", "authenticating by sid!");
				authState = AuthState.authing;
				connection.getSASLAuthentication().authenticate(GlobalState.sid, "", "solnora_android_"+GlobalState.resourceId);
				Logger.debug("XmppConnManager", "authenticated!");
				// Resetting maxRetries to 1 means a later failure waits a single reconnectDelayMs
				// before the retry.
				ReConnectHandler.maxRetries = 1;
				authState = AuthState.authed;
				//sid鉴权
				return 0;
			}
			else if (serverToken != null && !serverToken.equals(""))
			{//service token
				Logger.debug("XmppConnManager", "authenticating by service token!");
				authState = AuthState.authing;
				connection.getSASLAuthentication().authenticate("SERVICETOKEN", GlobalState.serviceToken, "", "solnora_android_"+GlobalState.resourceId);
				Logger.debug("XmppConnManager", "authenticated!");
				ReConnectHandler.maxRetries = 1;
				authState = AuthState.authed;
				//service鉴权
				return 0;
			}
		} 
    	catch (XMPPException e) 
		{
			e.printStackTrace();
			authState = AuthState.authfailed;
			// One-shot: the flag is cleared here, and with both credentials now null the next call
			// returns -22 at the empty-credential check.
			if (authRetryEnabled)
			{//取消重试，清除sid和service token
				Logger.error("XmppConnManager", "because it is invalid servicetoken exception,so cancel retry to authecticate");
				authRetryEnabled = false;
				GlobalState.sid = null;
				GlobalState.serviceToken = null;
			}
			else
			{//根据时间重试
				Logger.error("XmppConnManager", "auth failed, after 15s will try to authecticate");
				if (context != null)
					context.sendBroadcast(new Intent("update_msg_formula"));//更新UI
				
				//检查是否有鉴权消息
		    	if (SolnoraService.getInstance() == null) 
		    	{
		    		Logger.debug("XmppConnManager", "service has not been created");
		    	}
		    	else
		    	{
		    		ReConnectHandler handler = SolnoraService.getInstance().getReconnHandler();
					if (handler != null) 
					{
						// Replaces any queued message 3 with one delayed
						// reconnectDelayMs*maxRetries ms, which is one reconnectDelayMs when
						// maxRetries is 1. While it is pending, further calls return -22.
						handler.removeMessages(3);//清除相关鉴权消息
						//新的一条鉴权消息
						handler.sendEmptyMessageDelayed(3, ReConnectHandler.reconnectDelayMs*ReConnectHandler.maxRetries);
					}
		    	}
			}
		}
		return -22;
	}
    
    /**
	 * 是否连接
	 * @return true表示已经连接,false表示未连接
	 */
    public final boolean isConnected()
    {
    	return connection != null ? connection.isConnected() : false;
    }
    
    /**
	 * 是否已经进行鉴权
	 * @return true表示已经鉴权,false表示未鉴权
	 */
    public final boolean isAuthenticated2()
	{
		// Returns false when there is no connection or no SASL authentication object, so it is
		// safe to call before initConnection.
		return connection != null && connection.getSASLAuthentication() != null ? connection.getSASLAuthentication().isAuthenticated() : false;
	}
    
    /**
	 * 发送ping数据
	 * @return 返回0表示发送ping消息成功
	 */
    public final int sendPing()
    {
    	// Builds an IQ get ping to xmpp.example, posts message 102 on the connection-timeout
    	// handler with a 2000 ms delay, and sends the ping through sendPacket. XmppPing skips
    	// authentication there, and the result is sendPacket's error code.
    	XmppPing ping = new XmppPing();
		ping.setType(IQ.Type.GET);
		ping.setPacketID("0");
		ping.setTo("xmpp.example");
		
		if (GlobalState.jid != null)
			ping.setFrom(GlobalState.jid);//设置用户id
		
		//最后的请求时间,方便超时提示
		ConnTimeoutHandler.lastPingTime = System.currentTimeMillis();
		
		// Message 102 is posted even if sendPacket then fails; cancelPing is what removes it.
		if (SolnoraService.getInstance() != null) 
	    {
	    	ConnTimeoutHandler handler = SolnoraService.getInstance().getSolnoraHandler();
			if (handler != null) 
			{
				handler.sendEmptyMessageDelayed(102, 2000L);
			}
	    }
		
		return sendPacket(ping);
    }
    
    /**
	 * 进行延时连接
	 */
    public final void scheduleReconnect()
	{  	
        // Broadcasts update_msg_formula, then replaces any pending messages 1 and 3 with one
        // message 1 delayed reconnectDelayMs*retryInterval ms. Any queued re-authentication retry
        // is dropped as well.
        if (context != null)
        {
        	context.sendBroadcast(new Intent("update_msg_formula"));//更新UI
        }
        
        //检查重连消息
        if (SolnoraService.getInstance() == null) 
        {
    		Logger.debug("XmppConnManager", "service has not been created");
    	}
	    else
	    {
	    	ReConnectHandler handler = SolnoraService.getInstance().getReconnHandler();
		    if (handler != null) 
		    {
		        cancelPendingReconnects();
		        //延时重连
		        handler.sendEmptyMessageDelayed(1, ReConnectHandler.reconnectDelayMs*ReConnectHandler.retryInterval);
		    }
	    }
	}
	
    /**
  	 * 心跳的相关请求
  	 */
    public final void scheduleHeartBeat()
    {
    	// Skipped when heartbeat is disabled, or after closeConnection has set closedByUser.
    	if (heartBeatEnabled && !closedByUser)
    	{
    		//检查是否心跳消息
    		if (SolnoraService.getInstance() == null) 
    		{
        		Logger.debug("XmppConnManager", "service has not been created");
        	}
    	    else
    	    {
    	    	ReConnectHandler handler = SolnoraService.getInstance().getReconnHandler();
    	    	if (handler != null) 
    	    	{
    	    		// Removing before posting keeps at most one message 5 queued, so each call
    	    		// restarts the heartbeatIntervalMs countdown.
    	    		Logger.debug("XmppConnManager", "initiate heart beat check msg!");
    	    		//删除原先消息
    	    		handler.removeMessages(5);
    	    		//发送心跳
    	    		handler.sendEmptyMessageDelayed(5, ReConnectHandler.heartbeatIntervalMs);
    	    	}
    	    }
    	}
    }
    
    /**
  	 * 取消心跳请求
  	 */
    public final void cancelHeartBeat()
    {
    	// Nothing is removed while heartBeatEnabled is false, even if a message 5 is still queued.
    	if (heartBeatEnabled)
    	{
    		//检查是否停止消息
    		if (SolnoraService.getInstance() == null) 
    		{
        		Logger.debug("XmppConnManager", "service has not been created");
        	}
    	    else
    	    {
    	    	ReConnectHandler handler = SolnoraService.getInstance().getReconnHandler();
    	    	if (handler != null && handler.hasMessages(5)) 
    	    	{
    	    		Logger.debug("XmppConnManager", "cancel heart beat check msg!");
    	    		handler.removeMessages(5);
    	    	}
    	    }
    	}
    }
}
