/*
 * Singleton that sends login and related server requests and reports their results to registered
 * ResultCallbacks. Each public request checks GlobalState.serviceReady, then posts a numbered
 * message to a RegisterHandler on the Solnora service thread and returns 0, or returns -1 without
 * posting. Replies arrive through onResponse, which turns errors into RegResponse notifications
 * and, on success, stores the sid, secret key, mcode, jid, session and signature data in
 * GlobalState, persisting some through SolnoRaPrefs. The handler, callback list and Context are
 * static and shared by every caller.
 */
package com.huawei.hotalk.iflayer.register.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.iflayer.PacketCallback;
import com.huawei.hotalk.iflayer.PacketResponse;
import com.huawei.hotalk.iflayer.base.ResultCallback;
import com.huawei.hotalk.iflayer.contact.ContactManagerImpl;
import com.huawei.hotalk.iflayer.dispatch.SettingsImpl;
import com.huawei.hotalk.iflayer.register.IfRegManager;
import com.huawei.hotalk.iflayer.register.RegResponse;
import com.huawei.hotalk.logic.contact.LocalContactCache;
import com.huawei.hotalk.server.service.SolnoraService;
import com.huawei.hotalk.settings.XmppConnectionManager;
import com.huawei.hotalk.util.SolnoRaPrefs;
import com.huawei.hotalk.util.StringUtil;
import com.welvelix.com.solnora.packet.MCode;
import com.welvelix.com.solnora.packet.SecretKey;
import com.welvelix.org.jivesoftware.smack.ReSendMsgManager;
import com.welvelix.org.jivesoftware.smack.packet.Bind;
import com.welvelix.org.jivesoftware.smack.packet.IQ;
import com.welvelix.org.jivesoftware.smack.packet.Packet;
import com.welvelix.org.jivesoftware.smack.packet.Secret;
import com.welvelix.org.jivesoftware.smack.packet.Session;
import com.welvelix.org.jivesoftware.smack.packet.Sid;
import com.welvelix.org.jivesoftware.smack.packet.Verify;
import com.welvelix.org.jivesoftware.smack.sasl.SASLMechanism;
import com.welvelix.org.jivesoftware.smack.util.Base64;

import java.util.ArrayList;
import java.util.List;

public final class RegManagerImpl implements PacketCallback, IfRegManager {

	private static RegManagerImpl instance = new RegManagerImpl();
	/**
	 * Set by getInstance() before the instance is handed out, since the constructor and instance
	 * field are private.
	 */
	private static RegisterHandler handler = null;
	/**
	 * Guarded by synchronizing on itself. Duplicates are kept, so a callback registered twice is
	 * notified twice, and remove() drops one occurrence.
	 */
	private static List callbacks = new ArrayList();
	/**
	 * Package-visible so PushRegisterThread can read it; set once, on the first getInstance()
	 * call.
	 */
	static Context context = null;
	
	private RegManagerImpl() {
	}

	/**
	 * Synchronized so concurrent first calls build a single handler. A handler whose looper thread
	 * has terminated cannot deliver messages, so it is rebuilt on the current Solnora thread's
	 * looper.
	 */
	public static synchronized RegManagerImpl getInstance() {
		if (context==null)	context = XmppConnectionManager.getInstance().getContext();
		if (handler == null)
			handler = new RegisterHandler(instance, SolnoraService.getSolnoraThread().getLooper());
		else if (handler.getLooper().getThread().getState() == Thread.State.TERMINATED){
			handler = new RegisterHandler(instance, SolnoraService.getSolnoraThread().getLooper());
		}
		return instance;
	}

	/**
	 * Callbacks run on the caller's thread while the list lock is held. An exception from any
	 * callback ends the loop, so later callbacks miss this response; the exception is only logged.
	 */
	static void notifyCallbacks(RegResponse state) {
		try {
			
			synchronized (callbacks) {
				for(Object item:callbacks){
					ResultCallback callback = (ResultCallback) item;
					if (callback != null) {
						callback.onResult(state.getState(), state);
					}
				}
			}
			Logger.log("IfRegManagerImpl", "Notify: " + state.toString());

		} catch (Exception t) {
			Logger.log("IfRegManagerImpl", "Notify error: " + t);

		}
	}

	@Override
	public final int registerCallback(ResultCallback callback) {
		
		// callback must not be null: getClass() throws before the add. Always returns 0.
		Logger.log("IfRegManagerImpl", "registerCallback: " + callback.getClass());
		synchronized (callbacks) {
			callbacks.add(callback);
		}
		return 0;
	}

	@Override
	public final void onResponse(PacketResponse response) {
		if (response != null) {
			Logger.log("IfRegManagerImpl", "Handle: " + response.toString());
			int state = response.getState();
			// A state of -1 is handled as 3, the Bind/Session/Secret/Sid branch.
			if (state==-1) state = 3;
			// && binds tighter than ||: this is an error when flags is neither 0 nor 4, or when
			// the packet carries an error.
			if (response.getFlags() != 0 && response.getFlags() != 4
					|| response.getPacket()!=null&&response.getPacket().getError()!=null) {
				// With flags 0 or 4 the error must come from the packet, so its code is used;
				// otherwise flags is the code.
				int errorCode = response.getFlags() == 0 || response.getFlags() == 4
						? response.getPacket().getError().getCode() : response.getFlags();
				// Errors on packets other than Bind and Session are reported as state 6. Example:
				// flags 5 with no packet in state 2 gives RegResponse(2, 5).
				int errorState = response.getPacket() != null && !(response.getPacket() instanceof Bind)
						&& !(response.getPacket() instanceof Session) ? 6 : state;
				notifyCallbacks(new RegResponse(errorState,errorCode));
				Logger.log("IfRegManagerImpl", "Packet response error.");
			} else {
				Packet packet = response.getPacket();
				if (packet!=null&&packet instanceof SASLMechanism.Failure) {
					// response invalid token error.
					if (GlobalState.invalidTokenMarker.equals(((SASLMechanism.Failure)packet).getCondition())) {
						RegResponse reg = new RegResponse(7, 0);
						Message message = handler.obtainMessage(7, reg);
						// An invalid-token failure notifies nobody directly; a state-7 message
						// goes to the handler after one second instead.
						handler.sendMessageDelayed(message, 1000*1);
						return;
					}
				}
				
				if (state == 1) {
					// response Auth packet
					notifyCallbacks(new RegResponse(state, 0));
				} else if (state == 2) {
					// response Verify packet
					if (packet !=null && packet instanceof Verify 
							&& ((Verify)packet).getType() == IQ.Type.RESULT) {
						// sidToken keeps the encoded value; sid becomes the text after the first
						// '=' of the first '&' field, so decoded text "u=42&t=9" gives "42".
						String sid = ((Verify)packet).getSid(); 
						if (StringUtil.isEmpty(sid)) {// The sid is null
							notifyCallbacks(new RegResponse(state, -1));
							Logger.log("IfRegManagerImpl", "Verify response error, reason: sid is null.");
						} else {// The sid is not null
							
							GlobalState.sidToken = sid;
							byte[] b = Base64.decode(sid);
							String base64Str = new String(b);
							String stmp = base64Str.split("\\&")[0];
							sid = stmp.split("=")[1];	
							GlobalState.sid = sid;
							SolnoRaPrefs.saveSession();
							
							notifyCallbacks(new RegResponse(state, 0));
						}
					} else {
						notifyCallbacks(new RegResponse(state, -1));
						Logger.log("IfRegManagerImpl", "Verify response error.");
					}						
				} else if(state == 8){
					// States 8 and 9 only update GlobalState and never notify callbacks.
					Logger.log("IfRegManagerImpl", "secretkey return successfully.");
					
					if(packet !=null && packet instanceof SecretKey
							&& ((SecretKey)packet).getType() == IQ.Type.RESULT){
						String secretKey = ((SecretKey)packet).getSecret();
						// The trim check also rejects a key made only of spaces; the contact cache
						// is reloaded only after the new key is stored.
						if(!TextUtils.isEmpty(secretKey) && secretKey.trim().length()>0){
							GlobalState.secretKey = secretKey;
							LocalContactCache.getInstance(context).reload();
						}
					}
					
				} else if(state == 9){
					Logger.log("IfRegManagerImpl", "mcode return successfully.");
					
					if(packet !=null && packet instanceof MCode
							&& ((MCode)packet).getType() == IQ.Type.RESULT){
						String mcode = ((MCode)packet).getMcode();
						if(mcode!=null && !"".equals(mcode.trim())){
							Logger.log("IfRegManagerImpl", "and mcode = " + mcode);
							// DownloadFileImpl refuses downloads with -3 until this field is
							// non-empty.
							GlobalState.mcode = mcode;
						}else{
							Logger.log("IfRegManagerImpl", "but the mcode returned is null or \"\"");
						}
					}
				} else if (state == 3) {
					// response Bind packet or Session packet
					if (packet !=null && packet instanceof Bind 
							&& ((Bind)packet).getType() == IQ.Type.RESULT) {
						// A successful Bind stores the user id but notifies nobody; callbacks hear
						// state 3 only when the Session reply succeeds.
						String jid = ((Bind)packet).getJid();
						if (StringUtil.isEmpty(jid)) {// The jid is null
							notifyCallbacks(new RegResponse(state, -1));
							Logger.log("IfRegManagerImpl", "Bind response error, reason: jid is null.");
						} else {// The jid is not null
							GlobalState.jid = jid;
							GlobalState.solnoraId = StringUtil.extractName(GlobalState.jid);
							SolnoRaPrefs.saveUserId();
							Logger.log("IfRegManagerImpl", "Bind response success.");
						}
					} else if (packet !=null && packet instanceof Session 
							&& ((Session)packet).getType() == IQ.Type.RESULT) {
						String sessionId = ((Session)packet).getSessionId();
						if (StringUtil.isEmpty(sessionId)) {
							notifyCallbacks(new RegResponse(state, -1));
							Logger.log("IfRegManagerImpl", "Session response error, reason: sessionId is null.");
						} else {
							GlobalState.sessionId = sessionId;
							GlobalState.sessionEstablished = true;
							SolnoRaPrefs.saveUserId();
							
							// Callbacks learn the session is up before the follow-up work:
							// resending timed-out messages, heartbeat, feature report, handler
							// message 5, broadcast and contact start.
							notifyCallbacks(new RegResponse(state, 0));
							
							ReSendMsgManager.getInstance().reSendTimeoutMessage();
							if (XmppConnectionManager.getInstance().isHeartBeatEnabled())
								XmppConnectionManager.getInstance().scheduleHeartBeat();
							SettingsImpl.getInstance().reportFeatures();
							Message loaderMessage = handler.obtainMessage(5, null);
							handler.sendMessage(loaderMessage);
							// notify the New Msg Formula is changed.
							context.sendBroadcast(new Intent("update_msg_formula"));
							ContactManagerImpl.getInstance().start();
							Logger.log("IfRegManagerImpl", "Session response success.");
						}							
					} else if (packet !=null 
							&& packet instanceof Secret 
							&& ((Secret)packet).getType() == IQ.Type.RESULT) {
						String nspSecret = ((Secret)packet).getSecret();
						String sysSid = ((Secret)packet).getSyssid();
						// An empty secret is only logged; no callback is notified and no state-6
						// message is posted.
						if (StringUtil.isEmpty(nspSecret)) {
							Logger.log("IfRegManagerImpl", "Response Secret packet error, reason: nspSecret is null.");
						} else {
							GlobalState.signatureKey = nspSecret;
							GlobalState.nspSid = sysSid;
							Logger.log("IfRegManagerImpl", "Secret response success.");
							Message userMessageHandler = handler.obtainMessage(6, null);
							handler.sendMessage(userMessageHandler);
						}
						
					} else if (packet !=null&& packet instanceof Sid && ((Sid)packet).getType() == IQ.Type.RESULT) {
						String sid = ((Sid)packet).getSid();
						// Only null is rejected here, so an empty sid is still stored and saved.
						if (sid != null) {
							GlobalState.sid = sid;
							SolnoRaPrefs.saveSession();
						}
					} else {
						// other login type response
						Logger.log("IfRegManagerImpl", "Login Packet response error.");
					}
				}
			}
		}
	}

	@Override
	public final int login() {
		Logger.log("IfRegManagerImpl", "login.");
		// Returns -1 without posting when the service is not ready; otherwise handler message 3
		// starts the login.
		if (!GlobalState.serviceReady) {
			return -1;
		}
		// Open a handshake request process
		Message message = handler.obtainMessage(3, null);
		handler.sendMessage(message);
		return 0;
	}

	@Override
	public final void unregisterCallback(ResultCallback callback) {		
		Logger.log("IfRegManagerImpl", "unRegisterCallback: "+ callback.getClass());
		synchronized (callbacks) {
			callbacks.remove(callback);
		}

	}
	
	@Override
	public final int requestSecretKey() {
		// Posts message 8, whose reply returns to onResponse as state 8. The methods below follow
		// the same pattern with 9, 11 and 12.
		if (!GlobalState.serviceReady) {
			return -1;
		} 
		// Open a request process
		Message message = handler.obtainMessage(8, null);
		handler.sendMessage(message);
		return 0;
	}
	
	@Override
	public final int requestMcode() {
		if(!GlobalState.serviceReady){
			return -1;
		}
		
		handler.sendEmptyMessage(9);
		return 0;
	}

	@Override
	public final int requestExtraData() {
		if(!GlobalState.serviceReady){
			return -1;
		}
		
		handler.sendEmptyMessage(11);
		return 0;
	}
	
	@Override
	public final int requestVerifyCode() {
		if (!GlobalState.serviceReady) {
			return -1;
		} 
		// Open a request process
		handler.sendEmptyMessage(12);
		return 0;
	}


}
