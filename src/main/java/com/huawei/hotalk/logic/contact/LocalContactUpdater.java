/*
 * Tracks outstanding VCard requests by packet id and, when a matching VCard arrives, hands it to
 * an UpdateHandler running on its own HandlerThread, so the contact update runs off the caller's
 * thread. addPendingRequest must be called for a packet id before onVCardReceived for that id, or
 * the VCard is not forwarded; each id is consumed once. Access to pendingRequests is synchronized
 * on the instance. Any received VCard that carries an avatar is cached whether or not a request
 * was pending.
 */
package com.huawei.hotalk.logic.contact;

import android.content.Context;
import android.os.HandlerThread;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.logic.avatar.AvatarCache;
import com.huawei.hotalk.logic.model.ProfileInfo;
import com.huawei.hotalk.logic.pinyin.ContactInfoManager;
import com.welvelix.org.jivesoftware.smack.util.StringUtils;
import com.welvelix.org.jivesoftware.smackx.packet.VCard;

import java.util.HashMap;

public final class LocalContactUpdater {
	private static LocalContactUpdater instance = null;
	static Context appContext = null;
	
	/**
	 * Maps packet id to the pending id given to addPendingRequest, boxed as an Integer; an entry
	 * is removed when its VCard arrives.
	 */
	private HashMap pendingRequests = new HashMap();
	
	private HandlerThread updateThread = null;
	private UpdateHandler handler = null;
	
	/**
	 * The thread is started before the handler is built because getLooper is needed to bind
	 * UpdateHandler to that thread.
	 */
	private LocalContactUpdater() {
		updateThread = new HandlerThread("UpdateLoclContactHandlerThrd");
		updateThread.start();
		handler = new UpdateHandler(this, updateThread.getLooper());
	}
	
	/**
	 * The instance is created lazily without locking. appContext is set only while it is still
	 * null, from the given context or else GlobalState.currentActivity.
	 */
	public static LocalContactUpdater getInstance(Context context) {
		if (instance == null) instance = new LocalContactUpdater();
		if (appContext == null ) {
			if (context != null) {
				appContext = context.getApplicationContext();
			} else {
				appContext = GlobalState.currentActivity;
				if(GlobalState.currentActivity == null){
					Logger.log("UpdateLoclContact", "FusionField.currentContext is null。");
				}
			} 
		}
		return instance;
	}
	
	/**
	 * Called from inside the synchronized block in onVCardReceived; the monitor is reentrant, so
	 * this does not block.
	 */
	private synchronized boolean hasPendingRequest(String packetId) {
		return pendingRequests.containsKey(packetId);
	}
	
	/**
	 * A null packetId is ignored; a repeated packetId replaces the earlier pending id.
	 */
	public final synchronized void addPendingRequest(String packetId, int pendingId) {
		if (packetId != null) pendingRequests.put(packetId, new Integer(pendingId));
	}
	
	public final boolean onVCardReceived(String packetId, VCard vcard) {
		boolean updated = false;
		if (packetId == null) return updated;
		synchronized (this) {
			if (hasPendingRequest(packetId)) {
				// The entry is removed before the VCard is checked, so a request whose VCard is
				// null or has neither phone nor jabber id is still cleared.
				int pendingId = ((Integer)pendingRequests.remove(packetId)).intValue();
				if (handler != null && vcard != null) {
					String phone = vcard.getPhoneHome("CELL");
					if (phone != null && phone.length() > 0) {
						VCardHolder vcardHolder = new VCardHolder(this);
						vcardHolder.setVcard(vcard);
						vcardHolder.pendingId = pendingId;
						(handler).sendMessage((handler).obtainMessage(8192, vcardHolder));
						updated = true;
					} else {
						// no phone in the vcard: look it up by the jabber id
						String jabberId = StringUtils.parseName(vcard.getFrom());
						if (jabberId != null) {
							// A new VCard holding only the jabber id and the looked-up number is
							// queued instead of the received one, so UpdateHandler reads the same
							// two fields either way.
							String phoneNum = ContactInfoManager.getInstance(appContext).getSolnoraIdByPhone(jabberId);
							VCard newVcard = new VCard();
							newVcard.setJabberId(jabberId);
							newVcard.setPhoneHome("CELL", phoneNum);
							VCardHolder vcardHolder = new VCardHolder(this);
							vcardHolder.setVcard(newVcard);
							vcardHolder.pendingId = pendingId;
							(handler).sendMessage((handler).obtainMessage(8192, vcardHolder));
							Logger.log("UpdateLoclContact", "通过CardManager来获取vcard，以实时把联系人的hotalk标志刷出来，phoneNum/" + phoneNum);
							updated = true;
						}
					}
				}
				Logger.log("Vcard notify by packetId = ", packetId);
				Logger.log("the left response of vcard size = ", pendingRequests.size() + "");
			}
			// Runs for every non-null VCard with an avatar, even without a matching request;
			// appContext must already be set by getInstance.
			if (vcard != null && vcard.getAvatar() != null) {
				AvatarCache.getInstance(appContext.getApplicationContext()).cacheAvatar(new ProfileInfo(vcard));
			}
		}
		
		return updated;
	}
}
