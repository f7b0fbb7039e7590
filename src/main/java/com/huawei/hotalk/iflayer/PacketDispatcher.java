/*
 * Routes XMPP packets from the connection layer to the singleton handler for their feature area,
 * wrapping each in a PacketResponse. dispatch first looks the packet ID up in ReSendMsgManager to
 * recover the original request and its stored action key. getDispatchType then picks a category
 * from the packet class, the message or presence type, the extensions and that action key.
 * getDispatchType also acts on some packets itself (server pings, ping replies, session resume,
 * SASL results) and marks them handled so no callback runs. Packets it cannot place go to
 * notifyUnsupported, and dispatchFailure reports failures through the same routing.
 */
package com.huawei.hotalk.iflayer;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lorvitro.android.util.log.Logger;
import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.config.ServerConfig;
import com.huawei.hotalk.handler.ConnTimeoutHandler;
import com.huawei.hotalk.handler.HandlerRegistry;
import com.huawei.hotalk.iflayer.contact.ContactManagerImpl;
import com.huawei.hotalk.iflayer.group.handler.GroupChatImpl;
import com.huawei.hotalk.iflayer.message.handler.SingleChatManager;
import com.huawei.hotalk.iflayer.register.impl.RegManagerImpl;
import com.huawei.hotalk.iflayer.dispatch.SettingsImpl;
import com.huawei.hotalk.iflayer.sms.broadcast.MessageSender;
import com.huawei.hotalk.logic.broadcast.ChatManager;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.logic.model.OutboxMessage;
import com.huawei.hotalk.server.service.SolnoraService;
import com.huawei.hotalk.settings.XmppConnectionManager;
import com.huawei.hotalk.util.CommonUtil;
import com.huawei.hotalk.util.StringUtil;
import com.welvelix.com.solnora.packet.CheckExist;
import com.welvelix.com.solnora.packet.DeviceToken;
import com.welvelix.com.solnora.packet.GroupExitBatch;
import com.welvelix.com.solnora.packet.GroupNameSet;
import com.welvelix.com.solnora.packet.MCode;
import com.welvelix.com.solnora.packet.ProbeBatchPresenceDate;
import com.welvelix.com.solnora.packet.ReportFeatures;
import com.welvelix.com.solnora.packet.SearchContacts;
import com.welvelix.com.solnora.packet.SecretKey;
import com.welvelix.com.solnora.packet.UploadCode;
import com.welvelix.org.jivesoftware.smack.ReSendMsgManager;
import com.welvelix.org.jivesoftware.smack.packet.Bind;
import com.welvelix.org.jivesoftware.smack.packet.ContactList;
import com.welvelix.org.jivesoftware.smack.packet.GroupChatInfo;
import com.welvelix.org.jivesoftware.smack.packet.IQ;
import com.welvelix.org.jivesoftware.smack.packet.Introduce;
import com.welvelix.org.jivesoftware.smack.packet.Message;
import com.welvelix.org.jivesoftware.smack.packet.MyDefaultPacketExtension;
import com.welvelix.org.jivesoftware.smack.packet.Packet;
import com.welvelix.org.jivesoftware.smack.packet.Presence;
import com.welvelix.org.jivesoftware.smack.packet.PubInfo;
import com.welvelix.org.jivesoftware.smack.packet.Resume;
import com.welvelix.org.jivesoftware.smack.packet.RosterPacket;
import com.welvelix.org.jivesoftware.smack.packet.Secret;
import com.welvelix.org.jivesoftware.smack.packet.Session;
import com.welvelix.org.jivesoftware.smack.packet.Sid;
import com.welvelix.org.jivesoftware.smack.packet.Verify;
import com.welvelix.org.jivesoftware.smack.packet.VerifyCode;
import com.welvelix.org.jivesoftware.smack.packet.XmppPing;
import com.welvelix.org.jivesoftware.smack.sasl.SASLMechanism;
import com.welvelix.org.jivesoftware.smackx.packet.ChatStateExtension;
import com.welvelix.org.jivesoftware.smackx.packet.DiscoverItems;
import com.welvelix.org.jivesoftware.smackx.packet.MUCInitialPresence;
import com.welvelix.org.jivesoftware.smackx.packet.MUCOwner;
import com.welvelix.org.jivesoftware.smackx.packet.MUCUser;
import com.welvelix.org.jivesoftware.smackx.packet.VCard;

public final class PacketDispatcher {
	
	/**
	 * Acts only when ServerConfig.autoReconnect is set and the packet is a Message; other
	 * unsupported packets are just logged. A chat message becomes a MessageItem and a groupchat
	 * message an OutboxMessage, both holding the localized unsupported-feature text, and a record
	 * is saved only when the insert returns a positive ID.
	 */
	public static void notifyUnsupported(Packet packet) {
		if(packet != null)
		{
			Logger.log("XmppPacketDispatch", "this packet is not supported transitorily!");
			Logger.log("XmppPacketDispatch", "UnSupported packet :" + packet.toXML().toString());
			if(ServerConfig.autoReconnect && packet instanceof Message)
			{
				Message msg = ((Message)packet);
				String from = packet.getFrom();
				String packetId = packet.getPacketID();
			    // Stays -1 unless an insert succeeds, so an empty sender or a message type other
			    // than chat or groupchat never notifies the handler below.
			    Integer msgId = -1;
			    String strAmount = StringUtil.normalizeNumber(from);
			    Context mContext = XmppConnectionManager.getInstance().getContext();
			    if(!TextUtils.isEmpty(from))
			    {
			    	if(Message.Type.chat == msg.getType()) {
				    	MessageItem entity = new MessageItem(
								0,
								0,
								13,
								mContext.getString(R.string.unsupportedFeature_notification),
								System.currentTimeMillis(),
								strAmount,
								null,
								packetId,
								null);
						msgId = ChatManager.getInstance(mContext).addMessage(entity);
						if(msgId > 0)//如果插入数据库成功，则保持消息记录，否则不保存
							CommonUtil.saveMessageRecord(entity, mContext);
				    } else if(Message.Type.groupchat == msg.getType()){
				    	// Expects a sender like "room@host/alice_42", giving name "alice" and
				    	// group ID "42"; indexOf finds the first '_', and a sender with no '_'
				    	// after the '/' makes substring throw.
				    	String contactName = msg.getFrom().substring(msg.getFrom().indexOf("/") + 1, msg.getFrom().indexOf("_"));
				    	String groupId = msg.getFrom().substring(msg.getFrom().indexOf("_") + 1);
				    	OutboxMessage entity = new OutboxMessage(
								0,
								0,
								1,
								mContext.getString(R.string.unsupportedFeature_notification),
								System.currentTimeMillis(),
								contactName,
								null,
								groupId,
								strAmount,
								groupId,
								null);

						msgId = ChatManager.getInstance(mContext).addConversation(entity);
						if(msgId > 0)//如果插入数据库成功，则保持消息记录，否则不保存
							CommonUtil.saveMessageRecord(entity, mContext);
				    }
			    }

			    // Posts the new row ID in arg1 and the normalized sender in obj to the registered
			    // message handler.
			    if (msgId > 0) {
			    	android.os.Message handlerMsg = new android.os.Message();  
				    handlerMsg.what = 281427;  
				    handlerMsg.arg1 = msgId;  
				    handlerMsg.obj = strAmount;
				    HandlerRegistry.dispatch(HandlerRegistry.messageHandler, handlerMsg ); 
				}
			}
		}
	}
	
	/**
	 * When the packet ID matches a request tracked by ReSendMsgManager, routing uses the stored
	 * request and its action key, but the callback still receives the incoming packet; untracked
	 * packets route by themselves with key -1.
	 */
	public static void dispatch(Packet reqPacket, int errorCode) {
		if(reqPacket != null) {
			Packet packet = null;
			int retPacketStoreKey = -1;
			String packetId = reqPacket.getPacketID();
			if(ReSendMsgManager.getInstance().isPacketExist(packetId))
			{
				// The action key and stored packet must be read before rmPacket removes the entry
				// for this ID.
				ReSendMsgManager.getInstance().deleteTimeOutCheckMsg(packetId);
				retPacketStoreKey = ReSendMsgManager.getInstance().getPacketAction(packetId);
				packet = ReSendMsgManager.getInstance().getPacket(packetId);
				ReSendMsgManager.getInstance().rmPacket(packetId);
			} else
				packet = reqPacket;
			PacketCallback callback = null;
			// Called once per packet because it also sends ping replies and runs resume handling;
			// category 9, or any value not listed below, leaves callback null and nothing further
			// happens.
			int type = getDispatchType(packet, retPacketStoreKey);
			switch(type) {
			case 1:
				callback = RegManagerImpl.getInstance();
				break;
			case 2:
				callback = ContactManagerImpl.getInstance();
				break;
			case 8:
				callback = MessageSender.getInstance();
				break;
			case 4:
				callback = GroupChatImpl.getInstance();
				break;
			case 3:
				callback = SingleChatManager.getInstance();
				break;
			case 5:
				callback = SettingsImpl.getInstance();
				break;
			}
			// Only category 0 counts as unsupported, and it is the incoming packet, not the stored
			// request, that gets reported.
			if(type == 0) {
				// 不支持的包
				notifyUnsupported(reqPacket);
			} else if(callback != null) {
				callback.onResponse(new PacketResponse(retPacketStoreKey, errorCode, reqPacket));
			}
		}
	}
	
	/**
	 * Routing uses the given request code as the action key, and the response always carries error
	 * code -24. Unlike dispatch, category 0 produces no unsupported notice, and category 9 gets no
	 * callback.
	 */
	public static void dispatchFailure(Packet packet, int requestCode) {
		if(packet != null) {
			int type = getDispatchType(packet, requestCode);
			PacketCallback callback = null;
			switch(type) {
			case 1:
				callback = RegManagerImpl.getInstance();
				break;
			case 2:
				callback = ContactManagerImpl.getInstance();
				break;
			case 8:
				callback = MessageSender.getInstance();
				break;
			case 4:
				callback = GroupChatImpl.getInstance();
				break;
			case 3:
				callback = SingleChatManager.getInstance();
				break;
			case 5:
				callback = SettingsImpl.getInstance();
				break;
			}
			if(null != callback) {
				callback.onResponse(new PacketResponse(requestCode, -24, packet));
			}
		}
	}
	
	// 返回值: 0 不支持, 1 注册登录, 2 联系人, 3 单聊, 4 群聊, 5 设置, 8 上传, 9 已在此处理
	private static int getDispatchType(Packet packet, int requestCode) {
		int result = 0;
		if(packet instanceof Message) {
			Message msg = (Message) packet;
			if (msg.getType() == Message.Type.chat || msg.getType() == Message.Type.normal) {
				result = 3;
			} else if (msg.getType() == Message.Type.groupchat) {
				result = 4;
			} else if (msg.getType() == Message.Type.error) {
				// Error messages carry no chat kind of their own, so the request's action key
				// decides: 1 routes to single chat and 7 to group chat.
				if (requestCode == 1)
					result = 3;
				else if(requestCode == 7)
					result = 4;
				else {
					// Without a known key, a 405 error from a groupchat address goes to group
					// chat, an error carrying a chat state extension goes to single chat, and any
					// other error stays 0.
					if(packet.getFrom() != null && packet.getFrom().contains("@groupchat.") && packet.getError() != null &&  405 == packet.getError().getCode())
					{
						result = 4;
					} else {
						ChatStateExtension chatExtension = (ChatStateExtension) msg
								.getExtension(ChatStateExtension.namespace);
						if (chatExtension != null) {
							result = 3;
						}
					}
				}
			}
		} else if(packet instanceof Presence) {
			Presence presence = (Presence) packet;
			if (presence.getType() == Presence.Type.probe) {
				result = 2;
			} else if (presence.getType() == Presence.Type.subscribed) {
				result = 2;
			} else if ((MUCInitialPresence) presence.getExtension("http://jabber.org/protocol/muc") != null) {
				// 进群
				result = 4;
			} else if ((MUCUser) presence.getExtension("http://jabber.org/protocol/muc#user") != null) {
				// 群成员变动
				result = 4;
			} else if ((MyDefaultPacketExtension) presence.getExtension("vcard-temp") != null) {
				result = 2;
			} else if(presence.getExtension("solnora:iq:groupchat") != null) {
				// 群相关
				result = 4;
			}
		} else if (packet instanceof IQ) {
			IQ iq = (IQ) packet;
			if (iq instanceof Secret
					|| iq instanceof Sid || iq instanceof Verify //		 	注册        	
					|| iq instanceof VerifyCode || iq instanceof Bind //	登陆
					|| iq instanceof Session || iq instanceof SecretKey
					|| iq instanceof MCode)
			{
				// 注册登录
				result = 1;
			} else if (iq instanceof ContactList // 			联系人   
					|| iq instanceof VCard
					|| iq instanceof Introduce
					|| iq instanceof RosterPacket
					|| iq instanceof SearchContacts
					|| iq instanceof CheckExist 
					|| iq instanceof ProbeBatchPresenceDate) {
				result = 2;
			} else if(iq instanceof  PubInfo // 设置
					|| iq instanceof  DeviceToken
					|| iq instanceof  ReportFeatures) {
				result = 5;
			} else if(iq instanceof DiscoverItems//群列表
					|| iq instanceof GroupChatInfo //群信息
					|| iq instanceof GroupNameSet || iq instanceof GroupExitBatch || iq instanceof MUCOwner) {
				result = 4;
			} else if(iq instanceof XmppPing) {
				XmppPing ping = (XmppPing) iq;
				if(ping != null) {
					// The server's ping is answered with a RESULT reusing its packet ID so the
					// reply can be matched; the sender is set only once GlobalState.jid is known.
					if(IQ.Type.GET == ping.getType()) {
						//  回复服务器的ping
						XmppPing tmp = new XmppPing();
						tmp.setType(IQ.Type.RESULT);
						tmp.setPacketID(ping.getPacketID());
						tmp.setTo("xmpp.example");
						if(GlobalState.jid != null)
						{
							tmp.setFrom(GlobalState.jid);
						}
						XmppConnectionManager.getInstance().sendPacket(tmp);
					} else if(IQ.Type.RESULT == ping.getType()) {
						//  心跳包返回
						ConnTimeoutHandler.lastCheckTime = System.currentTimeMillis();
						// A reply counts only within 2000 ms of the last ping: with lastPingTime
						// 10000, a reply at 11500 (gap 1500) cancels the ping and reschedules the
						// heartbeat, while one at 12500 changes nothing beyond lastCheckTime.
						if(ConnTimeoutHandler.lastCheckTime - ConnTimeoutHandler.lastPingTime <= 2 * 1000) {
							XmppConnectionManager.cancelPing();
							if (XmppConnectionManager.getInstance().isHeartBeatEnabled()) {
					            XmppConnectionManager.getInstance().scheduleHeartBeat();
							}
						}
					}
				}
				result = 9;
			} else if(iq instanceof Resume) {
				Resume response = (Resume) iq;
				// A successful resume broadcasts update_msg_formula, resends timed-out messages,
				// restarts the heartbeat if enabled, runs the background task and starts the
				// contact manager; any other resume type is still marked handled.
				if(response != null && response.getType() == IQ.Type.RESULT) {
					Intent intent = new Intent();
					intent.setAction("update_msg_formula");
					XmppConnectionManager.getInstance().getContext().sendBroadcast(intent);
					ReSendMsgManager.getInstance().reSendTimeoutMessage();
					if (XmppConnectionManager.getInstance().isHeartBeatEnabled()) {
						XmppConnectionManager.getInstance().scheduleHeartBeat();
					}
					SolnoraService.getInstance().runBackgroundTask();
					ContactManagerImpl.getInstance().start();
				}
				result = 9;
			} else if (iq instanceof UploadCode) {
				result = 8;
			}
		} else if (packet instanceof SASLMechanism.Success) {
			result = 9;
		} else if (packet instanceof SASLMechanism.Failure) {
			SASLMechanism.Failure failure = (SASLMechanism.Failure) packet;
			// Only an invalid-servicetoken failure reaches the registration handler; other SASL
			// failures, like SASL success, end here.
			if (("invalid-servicetoken").equals(failure.getCondition())) {
				result = 1;
			} else {
				result = 9;
			}
		}
		return result;
	}
}
