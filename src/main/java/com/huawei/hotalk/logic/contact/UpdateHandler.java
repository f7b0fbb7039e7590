/*
 * Handles message 8192, which LocalContactUpdater posts with a VCardHolder, on
 * LocalContactUpdater's background looper. The VCard's cell phone and jabber id go to
 * LocalContactCache.updateContactName. When that succeeds and pendingId is 0, the contact is added
 * by name through ContactManagerImpl. When it fails for a jabber id other than the user's own, the
 * chat thread for that id is deleted if possible. If that deletion does not happen, a system chat
 * entry recommending the contact as a friend is built and stored instead. Other message codes are
 * ignored.
 */
package com.huawei.hotalk.logic.contact;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import com.lorvitro.android.util.log.Logger;
import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.handler.HandlerRegistry;
import com.huawei.hotalk.iflayer.contact.ContactManagerImpl;
import com.huawei.hotalk.logic.broadcast.ChatManager;
import com.huawei.hotalk.logic.card.CardStore;
import com.huawei.hotalk.logic.chat2.ChatListManager;
import com.huawei.hotalk.logic.model.ContactItem;
import com.huawei.hotalk.logic.model.ContactRecord;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.logic.model.ProfileInfo;
import com.huawei.hotalk.logic.model.ContactSortKey;
import com.huawei.hotalk.logic.pinyin.ContactInfoManager;
import com.huawei.hotalk.util.CommonUtil;
import com.huawei.hotalk.util.StringUtil;

public final class UpdateHandler extends Handler {

	private LocalContactUpdater updater;

	public UpdateHandler(LocalContactUpdater updater, Looper looper) {
		super(looper);
		this.updater = updater;
	}

	@Override
	public final void handleMessage(Message msg) {
		super.handleMessage(msg);

		switch (msg.what) {
		case 8192:
			VCardHolder vcard = (VCardHolder)msg.obj;
			if(vcard != null && vcard.getVcard() != null){
				String jid = vcard.getVcard().getJabberId();
				// The pair is (phone, jabber id) in that order, as updateContactName receives it.
				Pair<String, String> phone2hotalkId = new Pair<String, String>(vcard.getVcard().getPhoneHome("CELL"), jid);

				Logger.log("UpdateLoclContact", "Notify LocalContactManager to Update LocalContact");

				if (LocalContactCache.getInstance(LocalContactUpdater.appContext).updateContactName(phone2hotalkId)) {
					// Only holders with pending id 0 add a new contact; other ids just update the
					// cached name.
					if (vcard.pendingId == 0) {
						ContactManagerImpl.getInstance().addContactWithName(
								jid + "@" + "im.example", vcard.getVcard().getNickName());
					}
				} else {
					// The user's own id, GlobalState.solnoraId, never gets a recommendation.
					if (!TextUtils.isEmpty(jid) && !jid.equals(GlobalState.solnoraId)) {
						if (!TextUtils.isEmpty(jid)) {
							boolean delete = ChatManager.getInstance(LocalContactUpdater.appContext).deleteThread(jid);

							if (!delete) {
								// post a system message recommending this person as a friend
								ContactSortKey recommendfriend = null;
								// The name falls back in order: the card's displayName, then the
								// cached contact's nickname, then the profile's nickName, its
								// formatted phone, and finally the jid. For example, with no card,
								// no cached nickname and a profile holding only a phone, the
								// formatted phone is used.
								String recommendFriendName = "";
								recommendfriend = CardStore.getInstance(LocalContactUpdater.appContext).getCard(jid);
								if (recommendfriend != null) {
									recommendFriendName = recommendfriend.displayName;
								}
								ContactRecord contact = LocalContactCache.getInstance(LocalContactUpdater.appContext).findContactBySolnoraId(jid);
								if (contact != null && !TextUtils.isEmpty(contact.nickname)) {
									recommendFriendName = contact.nickname;
								}
								if(TextUtils.isEmpty(recommendFriendName)){
									ProfileInfo contactInfo = ContactInfoManager.getInstance(LocalContactUpdater.appContext).getContactByPhone(jid);
									if(contactInfo != null){
										if(!TextUtils.isEmpty(contactInfo.nickName)){
											recommendFriendName = contactInfo.nickName;
										}else if(!TextUtils.isEmpty(contactInfo.phone)){
											recommendFriendName = StringUtil.formatPhone(contactInfo.phone);
										}else{
											recommendFriendName = jid;
										}
									}else{
										recommendFriendName = jid;
									}
									
								}
								// The text is the localized recommend_friend_chatlog string
								// followed by the name chosen by CommonUtil.getDisplayName.
								String log = LocalContactUpdater.appContext.getResources().getString(R.string.recommend_friend_chatlog) + CommonUtil.getDisplayName(recommendFriendName, jid);

								if (log != null) {
									MessageItem item = new MessageItem();
									item.sender = jid;
									item.dateMillis = System.currentTimeMillis();
									item.protocol = 12;
									item.type = 3;
									item.subtype = 0;
									item.text = log;

									// The chat entry reuses ContactItem fields: pinyin holds the
									// localized chat name, avatarUrl the message text and
									// signature the timestamp as a string.
									ContactItem chatItem = new ContactItem();
									chatItem.sortOrder = 3;
									chatItem.name = "12";
									chatItem.pinyin = LocalContactUpdater.appContext.getResources().getString(R.string.recommend_friend_chatlogname);
									chatItem.avatarUrl = log;
									chatItem.signature = item.dateMillis + "";

									// With no draft chat the entry is added and the message
									// stored; otherwise the special chat is updated in place, the
									// message stored, and the item also sent to
									// HandlerRegistry.slot25 with code 4.
									if (ChatListManager.getInstance(LocalContactUpdater.appContext).getDraftChat() == null) {
										ChatListManager.getInstance(LocalContactUpdater.appContext).addChat(chatItem);
										ChatManager.getInstance(LocalContactUpdater.appContext).addMessage(item);
									} else {
										ChatListManager.getInstance(LocalContactUpdater.appContext).updateSpecialChat(chatItem);
										ChatManager.getInstance(LocalContactUpdater.appContext).addMessage(item);
										HandlerRegistry.send(HandlerRegistry.slot25,
												4, item);
									}
								}

							}

						}
					}
				}
			}

			break;
		}
	}
}
