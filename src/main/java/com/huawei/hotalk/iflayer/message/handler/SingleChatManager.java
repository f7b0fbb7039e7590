/*
 * Handles one-to-one and broadcast chat over an XMPP connection in both directions. Outgoing
 * MessageItems become Smack Message packets: text, position, vCard, or media that may first be
 * uploaded to a file server or a disk service. Incoming packets arrive through onResponse, are
 * parsed into MessageItems, stored through ChatManager, acknowledged with a delivered receipt and
 * then shown or notified. The public MessageService calls only validate their arguments and post
 * work to sendHandler, while dispatchNewMessage routes an item either to downloadByType or to
 * dispatchSend. Every outcome, including send results matched to stored rows by packet id, reaches
 * the registered ResultCallback listeners through dispatchResponse, and MessageRequest.type tells
 * them which event happened.
 */
package com.huawei.hotalk.iflayer.message.handler;

import android.content.Context;
import android.text.TextUtils;

import com.lorvitro.android.core.ExtraJson;
import com.lorvitro.android.core.NetException;
import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.config.AppConstants;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.handler.FileUploadHandler;
import com.huawei.hotalk.iflayer.PacketCallback;
import com.huawei.hotalk.iflayer.PacketDispatcher;
import com.huawei.hotalk.iflayer.PacketResponse;
import com.huawei.hotalk.iflayer.base.ResultCallback;
import com.huawei.hotalk.iflayer.message.MessageRequest;
import com.huawei.hotalk.iflayer.message.MessageService;
import com.huawei.hotalk.iflayer.register.impl.RegManagerImpl;
import com.huawei.hotalk.iflayer.download.impl.DownloadFileImpl;
import com.huawei.hotalk.iflayer.upload.impl.UploadFileImpl;
import com.huawei.hotalk.logic.broadcast.BroadcastChatManager;
import com.huawei.hotalk.logic.broadcast.ChatManager;
import com.huawei.hotalk.logic.upload.UploadHandler;
import com.huawei.hotalk.logic.model.DbankFileInfo;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.logic.request.GetAttrRequest;
import com.huawei.hotalk.logic.transfer.FileUploadLogic;
import com.huawei.hotalk.logic.transfer.TransferManager;
import com.huawei.hotalk.server.service.SolnoraService;
import com.huawei.hotalk.settings.XmppConnectionManager;
import com.huawei.hotalk.util.CommonUtil;
import com.huawei.hotalk.util.StringUtil;
import com.welvelix.com.solnora.packet.BroadCastTxt;
import com.welvelix.com.solnora.packet.SolnoraMagicExtension;
import com.welvelix.com.solnora.packet.SolnoraMultimediaExtension;
import com.welvelix.com.solnora.packet.MultiMediaPacketEx;
import com.welvelix.org.jivesoftware.smack.packet.Message;
import com.welvelix.org.jivesoftware.smack.packet.Message.Type;
import com.welvelix.org.jivesoftware.smack.packet.Packet;
import com.welvelix.org.jivesoftware.smack.packet.XMPPError;
import com.welvelix.org.jivesoftware.smackx.ChatState;
import com.welvelix.org.jivesoftware.smackx.packet.ChatStateExtension;
import com.welvelix.org.jivesoftware.smackx.packet.DelayInfo;
import com.welvelix.org.jivesoftware.smackx.packet.GeolocPacketExtension;
import com.welvelix.org.jivesoftware.smackx.packet.MessageEvent;
import com.welvelix.org.jivesoftware.smackx.packet.MultiMediaPacketExtension;
import com.welvelix.org.jivesoftware.smackx.packet.VCard;
import com.welvelix.org.jivesoftware.smackx.packet.VCardPacketExtension;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Single process-wide instance. It implements MessageService for the UI-facing calls and
 * PacketCallback so that incoming packets and send results are handed to onResponse.
 */
public final class SingleChatManager implements MessageService, PacketCallback {
	
	/**
	 * Created eagerly when the class loads, so SolnoraService's threads and the
	 * XmppConnectionManager context must already exist.
	 */
	private static SingleChatManager instance = new SingleChatManager();
	
	/**
	 * Tag used for every Logger call in this class.
	 */
	String logTag = "IfSingleChatImpl";
	
	// 回执标志：消息已读
	int displayedType = 1;
	
	/**
	 * Registered ResultCallback listeners. Because this is a plain ArrayList, a callback added
	 * twice is called twice per event. dispatchResponse, sendRequest and removeRequest each lock
	 * on the list itself.
	 */
	private ArrayList listeners = new ArrayList();
	/**
	 * Taken from XmppConnectionManager at construction and passed to every ChatManager and
	 * BroadcastChatManager lookup, so that context must exist before this class loads.
	 */
	Context context = null;
	/**
	 * Receives the what codes 2, 3, 4 and 5, posted by retryMessage, sendText,
	 * sendMessage(MessageItem) and sendNotice respectively.
	 */
	private CallbackHandler sendHandler = null;
	/**
	 * Handed to every UploadHandler and FileUploadHandler built here, so upload results come back
	 * on the upload thread.
	 */
	private SendResultHandler fileHandler = null;
	/**
	 * Handed to every download handler built in downloadByType, downloadFile and
	 * uploadFileToDbank.
	 */
	DownloadHandler mediaHandler = null;
	
	/**
	 * Sends run on the Solnora thread, upload results on the upload thread and downloads on the
	 * download thread.
	 */
	private SingleChatManager() {
		sendHandler = new CallbackHandler(this, SolnoraService.getSolnoraThread().getLooper());
		fileHandler = new SendResultHandler(this, SolnoraService.getUploadFileThread().getLooper());
		mediaHandler = new DownloadHandler(this, SolnoraService.getDownloadFileThread().getLooper());
		context = XmppConnectionManager.getInstance().getContext();
	}
	
	public static SingleChatManager getInstance() {
		return instance;
	}
	
	// 发送聊天状态包（正在输入 / 暂停）
	public static int sendChatState(int cmd, String SolnoraUserID) {
		Message msgPacket = new Message();
		String fullJid;

		msgPacket.setType(Type.chat);
		msgPacket.setFrom(GlobalState.jid);// jid
		if (GlobalState.hashCache != null && GlobalState.hashCache.containsKey(SolnoraUserID)) {
			fullJid = (String)GlobalState.hashCache.get(SolnoraUserID);
		} else {
			fullJid = new StringBuilder(String.valueOf(SolnoraUserID))
					.append("@")
					.append("chat.example")
					.toString();
		}
		msgPacket.setTo(fullJid);

		// cmd 0 sends composing and cmd 1 sends paused. Any other value returns -2 before anything
		// is sent. A successful call returns 0 once the packet is handed over, with no check of
		// the send result.
		if (0 == cmd) {
			msgPacket.addExtension(new ChatStateExtension(ChatState.composing));
		} else if (1 == cmd) {
			msgPacket.addExtension(new ChatStateExtension(ChatState.paused));
		} else {
			return -2;
		}
		sendPacket(msgPacket);
		return 0;
	}
	
	/**
	 * Sends a MessageEvent receipt naming packetID back to the peer, addressed with the same
	 * hashCache-then-default-domain rule as sendChatState. It always returns 0.
	 */
	int sendReceipt(String toSolnoraUserID, String packetID, int receiptType) {
		Message msgPacket = new Message();
		String fullJid;

		msgPacket.setType(Type.chat);
		if (GlobalState.hashCache != null && GlobalState.hashCache.containsKey(toSolnoraUserID)) {
			fullJid = (String)GlobalState.hashCache.get(toSolnoraUserID);
		} else {
			fullJid = new StringBuilder(String.valueOf(toSolnoraUserID))
					.append("@")
					.append("chat.example")
					.toString();
		}
		msgPacket.setTo(fullJid);
		msgPacket.setFrom(GlobalState.jid);// jid
		
		MessageEvent messageEventExt = new MessageEvent();
		messageEventExt.setPacketID(packetID);
		// A receiptType of deliveredType (0) sets the delivered flag and displayedType (1) sets
		// displayed. Any other value still sends an event, with neither flag set.
		if (deliveredType == receiptType) {
			messageEventExt.setDelivered(true);
		} else if (displayedType == receiptType) {
			messageEventExt.setDisplayed(true);
		}
		msgPacket.addExtension(messageEventExt);

		sendPacket(msgPacket);
		return 0;
	}
	
	/**
	 * deliveredType：回执标志，消息已送达
	 */
	private int deliveredType = 0;
	
	/**
	 * True only while a single-chat screen (type 1) is open for this user. The argument goes
	 * through StringUtil.stripJidDomain before the comparison, so callers may pass a full JID.
	 */
	private static boolean isCurrentChat (String solnoraUserId) {
		return GlobalState.currentChatId != null
				&& GlobalState.currentChatType == 1
				&& GlobalState.currentChatId.equals(StringUtil.stripJidDomain(solnoraUserId));
	}
	
	// 当前是否为该群发消息所属的聊天界面
	private boolean isCurrentChatById(int broadcastId) {
		// Reads the content stored on the broadcast row with this id and compares it with
		// currentChatId. The result is true only when a broadcast chat screen (type 2) is open.
		String senderId = BroadcastChatManager.getInstance(context).getMessageContent(broadcastId);
		return GlobalState.currentChatId != null
				&& GlobalState.currentChatType == 2
				&& GlobalState.currentChatId.equals(senderId);
	}
	
	/**
	 * Returns the first attachment whose normalized file name equals token exactly. Entries whose
	 * normalized name is null or empty are skipped. Null comes back when the list or token is null
	 * or nothing matches. Callers pass "image" or "video" to tell a video's thumbnail from the
	 * video itself.
	 */
	private static DbankFileInfo findMatchingItem(ArrayList items, String token) {
		if (items == null || token == null) {
			return null;
		}
		Iterator iters = items.iterator();
		DbankFileInfo item = null;
		while (iters.hasNext()) {
			item = (DbankFileInfo) iters.next();
			String fileName = StringUtil.normalizeFileName(item.fileName);
			if (fileName == null || fileName.length() <= 0) {
				continue;
			}
			
			if (fileName.equals(token)) {
				return item;
			}
		}
		return null;
	}
	
	/**
	 * Sends without a result check and reports nothing to listeners. Only chat states and receipts
	 * use this path.
	 */
	private static void sendPacket(Message packet) {
		XmppConnectionManager.getInstance().sendPacket(packet);
	}
	
	/**
	 * Sends through the resend path. A non-zero code becomes a type 1 MessageRequest with the
	 * packet id in filePath and the sender JID in fileName. Only -21 (not connected), -22 (not
	 * authenticated) and -20 (bad request) are handled: ChatManager.clearMessagesForContact runs
	 * with the packet id, then listeners get that code. Any other non-zero code is dropped.
	 */
	private void sendMessage(Message packet, boolean retry) {
		final int errorCode = XmppConnectionManager.getInstance()
				.sendPacketWithResend(packet, 0, retry);
		if (errorCode != 0) {
			// send fail, we should dispatch the send fail result.
			// 1. inform UI update message item status.
			MessageRequest request = new MessageRequest();
			request.setType(1);
			request.setFilePath(packet.getPacketID());
			request.setFileName(packet.getFrom());
			// 2. notify that there is something error. eg, connection
			if (-21 == errorCode) {
				Logger.info(logTag,
						"no xmppconnect. errorCode == HimResultCode.NOT_XMPPCONNECT.");
				ChatManager.getInstance(context).clearMessagesForContact(request.getFilePath());
				dispatchResponse(-21, request);
			} else if (-22 == errorCode) {
				Logger.info(logTag,
						"not auth. errorCode == HimResultCode.NOT_AUTH.");
				ChatManager.getInstance(context).clearMessagesForContact(request.getFilePath());
				dispatchResponse(-22, request);
			} else if (-20 == errorCode) {
				Logger.info(logTag,
						"not auth. errorCode == HimResultCode.BAD_REQUEST.");
				ChatManager.getInstance(context).clearMessagesForContact(request.getFilePath());
				dispatchResponse(-20, request);
			}
		}
	}
	
	/**
	 * Calls each listener in registration order while holding the list lock, so every listener
	 * receives the same MessageRequest object. A slow callback delays any other thread that tries
	 * to register or remove a listener.
	 */
	void dispatchResponse(int resultCode, MessageRequest reTemp) {
		Logger.info(logTag, "rsp_event = " + reTemp.getState());
		
		synchronized (listeners) {
			Iterator iters = listeners.iterator();
			ResultCallback cb = null;
			while (iters.hasNext()) {
				cb = (ResultCallback) iters.next();
				cb.onResult(resultCode, reTemp);
			}
		}
		
	}
	
	/**
	 * Starts the download chosen by requestCode and always returns 0. Failures are reported
	 * through onDownloadFailed. Codes 3, 4, 5, 6 and 7 use downloadFile for a file-server file,
	 * otherwise cached attachment info, otherwise a GetAttrRequest for mi.target. Unknown codes do
	 * nothing.
	 */
	int downloadByType(MessageItem mi) {
		// Code 2 is a picture. A file-server item starts DownloadFileImpl on label plus an "?op="
		// suffix taken from StringUtil.getOperationName. A -2 result reports failure, and -3
		// reports failure and also asks RegManagerImpl for a new mcode. Any other picture goes
		// straight to a GetAttrRequest for mi.target, without checking that target is set.
		switch (mi.requestCode) {
		case 2: {
			if (CommonUtil.isSolnoraDownload(mi)) {
				if (mi.label != null) {
					com.huawei.hotalk.logic.bitmap.DownloadHandler handler = new com.huawei.hotalk.logic.bitmap.DownloadHandler(mediaHandler, mi,
							context, mi.requestCode);
					int result = DownloadFileImpl.getInstance().startDownload(
							new StringBuilder(String.valueOf(mi.label)).append("?op=")
									.append(StringUtil.getOperationName(mi.requestCode)).toString(), handler);
					if (result == -2) {
						// call back. tell ui download fail.
						onDownloadFailed(mi);
					} else if (result == -3) {
						onDownloadFailed(mi);
						// no network, request mcode
						RegManagerImpl.getInstance().requestMcode();
					}
				} else {
					Logger.info(logTag, "downloadFile fail,mi.mediaUrl=" + mi.label);
					onDownloadFailed(mi);
				}
				break;
			}
			com.huawei.hotalk.handler.DownloadHandler handler = new com.huawei.hotalk.handler.DownloadHandler(
					mediaHandler, mi, context, mi.requestCode);
			GetAttrRequest request = new GetAttrRequest(handler, "http://api.dbank.com/rest.php");
			request.appId = mi.target;
			request.execute();
			break;
		}
		// Codes 3 (picture), 4 (voice) and 7 (map) are tried in order: a file-server item uses
		// downloadFile, then the first cached attachment with a URL, then, if mi.target is set, an
		// attribute fetch.
		case 3:
		case 4:
		case 7: {
			if (CommonUtil.isSolnoraDownload(mi)) {
				downloadFile(mi);
				break;
			}
			DbankFileInfo item = null;
			if (mi.attachments != null && mi.attachments.size() > 0) {
				item = (DbankFileInfo) mi.attachments.get(0);
			}
			if (item != null && item.url != null) {
				Logger.info("downloadFile",
						"(in SingleChatActivity) there is file attribute in cache, and call download file directory. and url = "
								+ item.url);
				// Splits the name at its last dot. For example, "photo.v1.jpg" gives extension
				// ".jpg" and base "photo.v1". A name without a dot keeps extension "" and the
				// whole name as base.
				String extension = "";
				String newsFileExtension = item.fileName;
				if (newsFileExtension != null && newsFileExtension.contains(".")) {
					extension = newsFileExtension.substring(newsFileExtension
							.lastIndexOf("."));
					newsFileExtension = newsFileExtension
							.substring(0, newsFileExtension.lastIndexOf("."));
				}
				String uniqueFilePath = CommonUtil.createUniqueTempName(extension,
						newsFileExtension);

				// Picks the target directory: code 3 uses picDir, code 7 uses mapDir, and the
				// remaining code 4 uses voiceDir.
				String url;
				if (3 == mi.requestCode) {
					url = AppConstants.picDir;
				} else if (7 == mi.requestCode) {
					url = AppConstants.mapDir;
				} else {
					url = AppConstants.voiceDir;
				}
				String localPath = new StringBuilder(String.valueOf(url)).append("/")
						.append(uniqueFilePath).toString();
				// The local path is saved on the item before the transfer starts: maps keep it in
				// peer and other media in text. onDownloadFailed reads those same fields to delete
				// a partial file.
				if (7 == mi.requestCode) {
					mi.peer = localPath;
				} else {
					mi.text = localPath;
				}
				ChatManager.getInstance(context).updateMessageItem(mi);
				com.huawei.hotalk.handler.DownloadHandler handler = new com.huawei.hotalk.handler.DownloadHandler(
						mediaHandler, mi, context, mi.requestCode);
				TransferManager.getInstance().startDownload(uniqueFilePath, item.url, handler,
						new StringBuilder(String.valueOf(url)).append("/").toString());
				break;
			}
			// With no cached URL the attributes are fetched when a target exists. If there is
			// neither a URL nor a target, nothing is started and no failure is reported.
			if (mi.target != null) {
				Logger.info("downloadFile",
						"(in SingleChatActivity) there is no file attribute in cache, and need call getattr firstly.");
				com.huawei.hotalk.handler.DownloadHandler handler = new com.huawei.hotalk.handler.DownloadHandler(
						mediaHandler, mi, context, mi.requestCode);
				GetAttrRequest request = new GetAttrRequest(handler, "http://api.dbank.com/rest.php");
				request.appId = mi.target;
				request.execute();
			}
			break;
		}
		// Codes 5 (video thumbnail) and 6 (video) pick the cached attachment by name match,
		// "image" for the thumbnail and "video" for the file, because a video item carries both.
		case 5:
		case 6: {
			if (CommonUtil.isSolnoraDownload(mi)) {
				downloadFile(mi);
				break;
			}
			DbankFileInfo dbankItem = null;
			if (mi.attachments != null && mi.attachments.size() != 0) {
				if (mi.requestCode == 5) {
					dbankItem = findMatchingItem(mi.attachments, "image");
				} else if (mi.requestCode == 6) {
					dbankItem = findMatchingItem(mi.attachments, "video");
				}
			}
			if (dbankItem != null && dbankItem.url != null) {
				Logger.info(logTag,
						"there is file attribute in cache, and call download file directory. and url = "
								+ dbankItem.url);
				String extension = "";
				String newsFileExtension = dbankItem.fileName;
				if (newsFileExtension != null && newsFileExtension.contains(".")) {
					extension = newsFileExtension.substring(newsFileExtension.lastIndexOf("."));
					newsFileExtension = newsFileExtension.substring(0,
							newsFileExtension.lastIndexOf("."));
				}
				String uniqueFilePath = CommonUtil.createUniqueTempName(extension,
						newsFileExtension);
				// These are fixed sdcard folders, not the AppConstants directories that
				// downloadFile uses. The thumbnail path goes into peer and the video path into
				// text, which matches what onDownloadFailed clears for protocol 9.
				String savePath = null;
				if (5 == mi.requestCode) {
					savePath = "/sdcard/solnora/videoThumbnail";
					mi.peer = new StringBuilder(String.valueOf("/sdcard/solnora/videoThumbnail")).append("/")
						.append(uniqueFilePath).toString();
				} else {
					savePath = "/sdcard/solnora/video";
					mi.text = new StringBuilder(String.valueOf("/sdcard/solnora/video")).append("/")
							.append(uniqueFilePath).toString();
				}

				ChatManager.getInstance(context).updateMessageItem(mi);
				com.huawei.hotalk.handler.DownloadHandler handler = new com.huawei.hotalk.handler.DownloadHandler(
						mediaHandler, mi, context, mi.requestCode);
				TransferManager.getInstance().startDownload(uniqueFilePath, dbankItem.url, handler,
						new StringBuilder(String.valueOf(savePath)).append("/").toString());
				break;
			}
			if (mi.target != null) {
				Logger.info(logTag, "there is no file attribute in cache, and need call getattr firstly.");
				com.huawei.hotalk.handler.DownloadHandler handler = new com.huawei.hotalk.handler.DownloadHandler(
						mediaHandler, mi, context, mi.requestCode);
				GetAttrRequest request = new GetAttrRequest(handler, "http://api.dbank.com/rest.php");
				request.appId = mi.target;
				request.execute();
			}
			break;
		}
		// Code 8 only handles a missing label, by reporting failure. When a label is present,
		// nothing is started in this method.
		case 8:
			if (mi.label == null) {
				// there is no file content can be downloaded.
				Logger.info(logTag, "downloadFile fail,mi.mediaUrl=" + mi.label);
				onDownloadFailed(mi);
			}
			break;
		default:
			break;
		}
		return 0;
	}
	
	// 失败之后，删除临时路径下的文件，更新数据库记录
	final void onDownloadFailed(MessageItem mi) {
		// Chooses the field that holds the temporary path from protocol and requestCode, clears
		// it, deletes that file if it exists, then saves the item. For example, protocol 3 clears
		// peer, protocol 5 with code 4 clears text, and protocol 9 clears peer for code 5 and text
		// for code 6. Combinations not listed in the switch delete nothing.
		File src_file = null;
		Logger.info(logTag, "back in IfHimMessageImpl. fail.");
		String url;
		switch (mi.protocol) {
		case 2:
			if (2 == mi.requestCode) {
				if (mi.peer != null) {
					url = mi.peer;
					mi.peer = null;
					break;
				}
				url = null;
				break;
			}
			if (3 == mi.requestCode && mi.peer != null) {
				url = mi.text;
				mi.text = null;
				break;
			}
			url = null;
			break;
		case 3:
			url = mi.peer;
			mi.peer = null;
			break;
		case 5:
			if (4 == mi.requestCode) {
				url = mi.text;
				mi.text = null;
				break;
			}
			url = null;
			break;
		case 9:
			if (5 == mi.requestCode) {
				url = mi.peer;
				mi.peer = null;
				break;
			}
			if (6 == mi.requestCode) {
				url = mi.text;
				mi.text = null;
				break;
			}
			url = null;
			break;
		default:
			url = null;
			break;
		}
		//下载失败即删除临时文件
		if (url != null) {
			src_file = new File(url);
		}
		if (src_file != null && src_file.exists()) {
			src_file.delete();
		}
		ChatManager.getInstance(context).updateMessageItem(mi);
		// The receive paths set deleted before queuing a background download. Here the flag and
		// request code are reset and the message is delivered anyway, with locked carrying the
		// delayed flag, so the user still sees it without its file. Any other failure reaches
		// listeners as -1 with type 2.
		if (mi.deleted) {
			Logger.info(logTag,
					"fail. this is a new multimedia message, but download thumbnail or file in background fail.");
			mi.deleted = false;
			mi.requestCode = 0;
			MessageRequest rep = new MessageRequest();
			rep.setType(11);
			rep.setMessage(mi);
			deliverMessage(mi, rep, mi.locked);
		} else {
			MessageRequest request = new MessageRequest();
			request.setType(2);
			request.setMessage(mi);
			dispatchResponse(-1, request);
		}
	}
	
	/**
	 * 处理自己发送消息的回执
	 */
	private void handleSendMsgResponse(int errorCode, Packet packet) {
		// The request starts as type 1 with the packet id in filePath and the sender in fileName.
		// The branches below switch it to type 8 when a sent report is shown in the open chat.
		Message sent = (Message) packet;
		MessageEvent sentEvent = null;
		MessageRequest request = new MessageRequest();
		request.setType(1);
		request.setFilePath(packet.getPacketID());
		request.setFileName(packet.getFrom());
		String packetId = sent.getPacketID();
		Logger.debug(logTag, "the message receive from XmppPacketDispatch : " + sent.toXML());
		// Code 4 is the server's response to one of our packets. Every other code falls to the
		// default branch and marks the send failed.
		switch (errorCode) {
		case 4:
			// receive response.
			Logger.info(logTag,
					"receive response. errorCode == HimResultCode.REC_RESPONSE.");
			if (Type.chat == sent.getType()) {
				sentEvent = (MessageEvent) sent.getExtension("jabber:x:event");
				if (sentEvent == null) {
					Logger.info(logTag, "error. the message sent repert event is null.");
					break;
				}
				
				Logger.debug(logTag, "packetId = " + packetId);

				// The packet id is looked up in both stores. saveBroadcastInfo(packetId, null)
				// returning -1 means no broadcast row. A single-chat row with a valid mediaType
				// takes precedence, so the broadcast branch runs only when that row is missing.
				MessageItem mi = ChatManager.getInstance(context).getLatestMessage(packetId);
				int mediaType = -1;
				mediaType = BroadcastChatManager.getInstance(context).saveBroadcastInfo(packetId, null);
				
				if (((mi == null || -1 == mi.mediaType || TextUtils.isEmpty(mi.sender)) && -1 == mediaType)) {
					Logger.info(logTag, "error. the message is not exists in local.");
					break;
				} else if (mi != null && -1 != mi.mediaType) {
					Logger.debug(logTag, "receiver single sent report and id = " + mi.mediaType);
					// Only a sent report changes anything. The draft is cleared and the status
					// becomes 3, and an open chat gets a type 8 request whose item holds the row
					// id and the packet id.
					if (sentEvent.isSent()) {
						ChatManager.getInstance(context).clearDraft(packetId);
						CommonUtil.updateMessageStatus(mi.sender, mi.mediaType, 3);
						//如果是当前聊天界面
						if (isCurrentChat(mi.sender)) {
							MessageItem mitemp = new MessageItem();
							mitemp.mediaType = mi.mediaType;
							mitemp.origin = packetId;
							request.setType(8);
							request.setMessage(mitemp);
							dispatchResponse(0, request);
						}
					}
				} else if (-1 != mediaType) {
					Logger.debug(logTag, "receiver broadcast sent report and id = " + mediaType);
					if (sentEvent.isSent()) {
						// The broadcast row gets status 3, then its message count is read and
						// written back into the body. CommonUtil.setChatStatusIfOwner then
						// receives the owning chat id, packet id and count. The same four steps
						// recur with status 5 on the failure paths and in setUploadFail.
						BroadcastChatManager.getInstance(context).updateMessageContent(3, packetId);
						int count = BroadcastChatManager.getInstance(context).getMessageCount(packetId);
						BroadcastChatManager.getInstance(context).updateMessageBody(count, packetId);
						String senderId = BroadcastChatManager.getInstance(context).getMessageContent(mediaType);
						CommonUtil.setChatStatusIfOwner(senderId, packetId, count);
						
						if (isCurrentChatById(mediaType)) {
							MessageItem mitemp = new MessageItem();
							mitemp.mediaType = mediaType;
							mitemp.origin = packetId;
							request.setType(8);
							request.setMessage(mitemp);
							dispatchResponse(0, request);
						}
					}
				}
			} else if (Type.normal == sent.getType()) {
				// Broadcast media and position sends use Type.normal, so a normal-type response is
				// checked only against the broadcast store.
				Logger.debug(logTag, "receiver REC_RESPONSE  and type = normal");
				sentEvent = (MessageEvent) sent.getExtension("jabber:x:event");
				if (sentEvent == null) {
					Logger.info(logTag, "error. the message sent repert event is null.");
					break;
				}
				
				Logger.debug(logTag, "packetId = " + packetId);

				int mediaType = -1;
				mediaType = BroadcastChatManager.getInstance(context).saveBroadcastInfo(packetId, null);
				
				if (-1 == mediaType) {
					Logger.info(logTag, "error. the message is not exists in local.");
					break;
				}
				
				if (sentEvent.isSent()) {
					BroadcastChatManager.getInstance(context).updateMessageContent(3, packetId);
					int count = BroadcastChatManager.getInstance(context).getMessageCount(packetId);
					BroadcastChatManager.getInstance(context).updateMessageBody(count, packetId);
					String senderId = BroadcastChatManager.getInstance(context).getMessageContent(mediaType);
					CommonUtil.setChatStatusIfOwner(senderId, packetId, count);
					
					if (isCurrentChatById(mediaType)) {
						MessageItem mitemp = new MessageItem();
						mitemp.mediaType = mediaType;
						mitemp.origin = packetId;
						request.setType(8);
						request.setMessage(mitemp);
						dispatchResponse(0, request);
					}
				}
			} else if (Type.error == sent.getType()) {
				// we should check whether the response is for multy send.
				XMPPError error = sent.getError();
				if (error == null) {
					Logger.info(logTag, "error. the message error event is null.");
					break;
				}
				int code = error.getCode();
				// multy send fail: every failed recipient is reported.
				Object extensionPacket = ((Message) packet).getProperty("failedrecv");
				if (null != extensionPacket) {
					String failedRecipients = (String) extensionPacket;
					String[] wanlist = failedRecipients.split(";");
					for (String recipient : wanlist) {
						recipient = StringUtil.stripJidDomain(recipient);
						MessageItem failed = new MessageItem();
						failed.sender = recipient;
						request.setMessage(failed);
						request.setType(1);
						dispatchResponse(-1,
								request);
					}
					break;
				}
				// the response is an error.
				request.setErrorCode(code);
				request.setType(1);
				dispatchResponse(-1,
						request);

				ChatManager.getInstance(context).clearMessagesForContact(request.getFilePath());
			}
			break;
		default: {
			// Any code other than 4 is a failure. A broadcast row gets status 5 through the same
			// count update, the messages are cleared by packet id, and listeners receive the raw
			// error code.
			Logger.debug(logTag, "set message status to fail on handleSendMsgResponse and packid =  " + packetId);
			int mediaType = -1;
			mediaType = BroadcastChatManager.getInstance(context).saveBroadcastInfo(packetId, null);
			if (-1 != mediaType) {
				BroadcastChatManager.getInstance(context).updateMessageContent(5, packetId);
				int count = BroadcastChatManager.getInstance(context).getMessageCount(packetId);
				BroadcastChatManager.getInstance(context).updateMessageBody(count, packetId);
				String senderId = BroadcastChatManager.getInstance(context).getMessageContent(mediaType);
				CommonUtil.setChatStatusIfOwner(senderId, packetId, count);
			}
			ChatManager.getInstance(context).clearMessagesForContact(request.getFilePath());
			dispatchResponse(errorCode, request);
			break;
		}
		}
	}
	
	/**
	 * A message carrying a download request code (2 to 7) is fetched; any other is sent.
	 */
	final void dispatchNewMessage(MessageItem mi) {
		// Request codes 2 to 7 are downloads set by the receive paths. Codes 0, 1, 8 and any other
		// value go to dispatchSend instead.
		if (mi.requestCode >= 2 && mi.requestCode <= 7) {
			downloadByType(mi);
		} else {
			dispatchSend(mi);
		}
	}

	/**
	 * Chooses the send path by protocol: 1 text, 2 picture, 5 voice, 9 video, 4 vCard, 3 position.
	 * Other protocols do nothing. It always returns 0, and failures reach listeners instead.
	 */
	final int dispatchSend(MessageItem mi) {
		long fileSize = 0;
		switch (mi.protocol) {
		case 1:
			Message msgPacket = new Message();
			// A non-empty recipients list means a broadcast. The packet reuses mi.origin as its id
			// so the server's reply matches the stored broadcast row, and the row's status is set
			// to mi.sendStatus before sending.
			if (mi.recipients != null && mi.recipients.size() > 0) {
				// it is multy send.
				msgPacket.setPacketID(mi.origin);
				BroadcastChatManager.getInstance(context).updateMessageContent(
						mi.sendStatus, mi.origin);
				msgPacket.setType(Type.chat);
				msgPacket.setTo("mcm@multimsg.chat.example");
				
				BroadCastTxt bcTxt = new BroadCastTxt("data",
						"solnora-mutitxt");
				ArrayList jids = new ArrayList();
				String recipient = null;
				for (String Jid : (ArrayList<String>) mi.recipients) {
					recipient = Jid;
					recipient = new StringBuilder(String.valueOf(recipient)).append("@")
							.append("chat.example").toString();
					jids.add(recipient);
				}
				bcTxt.setReceivers(jids);
				msgPacket.addExtension(bcTxt);
			} else {
				// it is just for single chat.
				mi.origin = msgPacket.getPacketID();
				ChatManager.getInstance(context).setMessagePacketId(mi.mediaType, mi.origin);

				msgPacket.setType(Type.chat);
				String fullJid;
				if (GlobalState.hashCache != null && GlobalState.hashCache.containsKey(mi.sender)) {
					fullJid = (String)GlobalState.hashCache.get(mi.sender);
				} else {
					fullJid = new StringBuilder(String.valueOf(mi.sender))
							.append("@")
							.append("chat.example").toString();
				}
				msgPacket.setTo(fullJid);
			}
			
			msgPacket.setBody(mi.text);
			msgPacket.setFrom(GlobalState.jid);// jid
			sendMessage(msgPacket, true);
			break;
		case 2:
		case 5:
			if (!TextUtils.isEmpty(mi.text)) {
				fileSize = new File(mi.text).length();
				mi.timestamp = fileSize;
			}
			// The file size read from mi.text is kept in mi.timestamp; a missing path leaves it at
			// 0. Files under CommonUtil.isUnderUploadThreshold go the file-server route: send
			// directly when a media id or url already exists, otherwise upload first. Larger files
			// go the disk route: send when the attachment attributes exist, otherwise upload
			// first.
			if (CommonUtil.isUnderUploadThreshold(context, fileSize)) {
				if (hasMediaIdOrUrl(mi)) {
					sendNewMediaMessage(mi);
				} else {
					uploadFile(mi, mi.text);
				}
			} else {
				if (hasFileAttributes(mi)) {
					sendMultiMediaMessage(mi);
				} else {
					uploadFileToDbank(mi, mi.text);
				}
			}
			break;
		case 9:
			if (!TextUtils.isEmpty(mi.text)) {
				fileSize = new File(mi.text).length();
				mi.timestamp = fileSize;
			}
			if (CommonUtil.isUnderUploadThreshold(context, fileSize)) {
				if (hasMediaIdOrUrl(mi)) {
					sendNewMediaMessage(mi);
				} else {
					uploadFile(mi, mi.text);
				}
			} else {
				if (hasFileAttributes(mi)) {
					sendVideoMessage(mi);
				} else {
					// A video needs both the file in text and the thumbnail in peer, so two
					// separate uploads start for the same item.
					uploadFileToDbank(mi, mi.text);
					uploadFileToDbank(mi, mi.peer);
				}
			}
			break;
		case 4:
			sendVCard(mi);
			break;
		case 3:
			// mi.text is JSON holding "position" as "lat,lon" and an optional "positionText". For
			// example, {"position":"31.2,121.5"} gives lat "31.2" and lon "121.5". A parse failure
			// leaves position "", which splits into a single part and ends at the error log below.
			String position = "";
			String positionText = "";
			if (null != mi) {
				try {
					ExtraJson json = new ExtraJson(mi.text);
					position = json.getString("position");
					if (json.has("positionText")) {
						if (!json.isNull("positionText")) {
							positionText = json.getString("positionText");
						}
					}
				} catch (NetException e) {
					e.printStackTrace();
				}
			}
			String[] loca = null;
			loca = position.split(",");
			if (null != loca && 2 <= loca.length) {
				if (!TextUtils.isEmpty(mi.peer)) {
					fileSize = new File(mi.peer).length();
					mi.timestamp = fileSize;
				}
				// peer holds a local map image. When peer is blank, a plain geolocation packet is
				// sent. Otherwise the image takes the size-based media route that pictures use.
				if (CommonUtil.isUnderUploadThreshold(context, fileSize)) {
					// 发送peer字段的地图
					if (mi.peer == null || "".equals(mi.peer.trim())) {
						sendPositionMsg(mi, loca[0], loca[1], positionText);
					} else {
						if (hasMediaIdOrUrl(mi)) {
							sendNewMediaMessage(mi);
						} else {
							uploadFile(mi, mi.peer);
						}
					}
				} else {
					if (mi.peer == null || "".equals(mi.peer.trim())) {
						sendPositionMsg(mi, loca[0], loca[1], positionText);
					} else {
						DbankFileInfo dbFileInfo = null;
						if (mi.attachments != null && mi.attachments.size() > 0) {
							dbFileInfo = (DbankFileInfo) mi.attachments.get(0);
						}
						// The disk route needs url, md5, fileName and a non-zero size on the first
						// attachment before sending. If any is missing, the image is uploaded
						// first.
						if (dbFileInfo != null && dbFileInfo.url != null
								&& dbFileInfo.md5 != null && dbFileInfo.fileName != null && 0 != dbFileInfo.fileSize) {
							sendMultiMapMessage(mi, loca[0], loca[1], positionText);
						} else {
							uploadFileToDbank(mi, mi.peer);
						}
					}
				}
			} else {
				Logger.info(logTag, "sendPositionMsg error, the param of postion is error.");
			}
			break;
		default:
			break;
		}
		return 0;
	}
	
	/**
	 * Sends a message for a file already on the file server. It needs a media id (subject) or a
	 * url (label), and the id is preferred when both are set. If both are missing it returns after
	 * a warning and tells no listener.
	 */
	final void sendNewMediaMessage(MessageItem mi) {
		if (mi == null) {
			Logger.warn(logTag, "the param mi is null.");
			return;
		} else if ((mi.subject == null || "".equals(mi.subject.trim()))
				&& (mi.label == null || "".equals((mi.label.trim())))) {
			Logger.warn(logTag, "the param mi.mediaId and mi.mediaUrl is null or \"\".");
			return;
		}
		Message message = new Message();
		message.setFrom(GlobalState.jid);
		message.setTo("file@newmultimedia.chat.example");
		message.setType(Type.chat);
		SolnoraMultimediaExtension ext = new SolnoraMultimediaExtension("data", "solnora-newmedia");
		
		if (mi.subject != null && !"".equals(mi.subject.trim())) {
			ext.setMediaId(mi.subject);
		} else {
			ext.setUrl(mi.label);
		}
		// The size comes from mi.timestamp, where dispatchSend stored the file length. The remark
		// comes from mi.number but is replaced for pictures below.
		ext.setSize(String.valueOf(mi.timestamp));
		ext.setRemark(mi.number);
		
		// A broadcast keeps mi.origin as the packet id and records the media info on the broadcast
		// row. A single chat takes the new packet id and stores it. In both cases the receivers
		// are bare ids plus the default domain, not the hashCache JID.
		if (mi.recipients != null && mi.recipients.size() > 0) {
			message.setPacketID(mi.origin);
			for (int i = 0, c = mi.recipients.size(); i < c; i++) {
				ext.addReceivers((String) mi.recipients.get(i) +
						"@" + "chat.example");
			}
			BroadcastChatManager.getInstance(context).updateMultimediaInfo(mi.origin, mi);
		} else {
			ext.addReceivers(mi.sender +
					"@" + "chat.example");
			mi.origin = message.getPacketID();
			ChatManager.getInstance(context).setMessagePacketId(mi.mediaType, mi.origin);
		}
		
		switch (mi.protocol) {
		case 2:
			// The mime type comes from the local path, with a default per protocol: image/jpg,
			// audio/amr or video/mp4. For pictures the remark becomes a JSON object holding the
			// quote under GlobalState.photoMarker, or an empty object when there is no quote.
			String mimeType = StringUtil.getMimeType(mi.text);
			if (mimeType == null || "".equals(mimeType.trim())) {
				ext.setType("image/jpg");
			} else {
				ext.setType(mimeType);
			}
			
			try {
	            ExtraJson jsonHolder = new ExtraJson();
	            if (null != mi.quote && mi.quote.length() > 0) {
		            jsonHolder.put(GlobalState.photoMarker, mi.quote);
	            }
	            ext.setRemark(jsonHolder.toString());
            } catch (NetException e) {
	            e.printStackTrace();
            }
			break;
		case 5:
			// Voice and video carry mi.folder as the time field.
			ext.setTime(mi.folder);
			mimeType = StringUtil.getMimeType(mi.text);
			if (mimeType == null || "".equals(mimeType.trim())) {
				ext.setType("audio/amr");
			} else {
				ext.setType(mimeType);
			}
			break;
		case 9:
			ext.setTime(mi.folder);
			mimeType = StringUtil.getMimeType(mi.text);
			if (mimeType == null || "".equals(mimeType.trim())) {
				ext.setType("video/mp4");
			} else {
				ext.setType(mimeType);
			}
			break;
		case 3:
			ext.setType("app/geoloc");
			String position = "";
			String positionText = "";
			try {
				ExtraJson jsonObject = new ExtraJson(mi.text);
				position = jsonObject.getString("position");
				if(jsonObject.has("positionText")){
	            	if(!jsonObject.isNull("positionText")){
	            		positionText = jsonObject.getString("positionText");
	            	}
	            }
			} catch (NetException e) {
				e.printStackTrace();
			}
			
			if (position == null) {
				Logger.warn(logTag, "the position info is null when sending a position multiMedia message.");
				return;
			}
			// Exactly two comma-separated parts are required here, whereas dispatchSend accepts
			// two or more. On failure the method returns without sending and without telling
			// listeners.
			String[] loca = position.split(",");
			if (loca == null || 2 != loca.length) {
				Logger.warn(logTag, "the position info is null or the latitude/longtitude is null when sending a position multiMedia message.");
				return;
			}
			
			ext.setLat(loca[0]);
			ext.setLon(loca[1]);
			if (null != positionText && !"".equals(positionText.trim())) {
				ext.setPosition(positionText);
			}
			break;
		default:
			break;
		}
		
		message.addExtension(ext);
		sendMessage(message, true);
		
	}
	
	/**
	 * Marks the item failed: subtype 5 on the row and status 5 for the chat. The broadcast row is
	 * updated too when mi.origin maps to one, and listeners get -1 with type 5.
	 */
	final void setUploadFail(MessageItem mi) {
		Logger.info(logTag, "setUploadFail");
		mi.subtype = 5;

		ChatManager.getInstance(context).updateMessageItem(mi);
		CommonUtil.updateMessageStatus(mi.sender, mi.mediaType, 5);
		
		int mediaType = -1;
		mediaType = BroadcastChatManager.getInstance(context).saveBroadcastInfo(mi.origin, null);
		if (-1 != mediaType) {
			BroadcastChatManager.getInstance(context).updateMessageContent(5, mi.origin);
			int count = BroadcastChatManager.getInstance(context).getMessageCount(mi.origin);
			BroadcastChatManager.getInstance(context).updateMessageBody(count, mi.origin);
			String senderId = BroadcastChatManager.getInstance(context).getMessageContent(mediaType);
			CommonUtil.setChatStatusIfOwner(senderId, mi.origin, count);
		}
		
		MessageRequest request = new MessageRequest();
		request.setType(5);
		request.setMessage(mi);
		dispatchResponse(-1, request);
	}
	
	/**
	 * Handles the older multimedia extension. When several items are present, the last Item
	 * supplies the mime type and content id, and the last Info supplies the remark and time.
	 */
	private void handleMultiMediaMessage(Message msg, long receivedTime, boolean delayed) {
		Logger.info(logTag, "receive a multiMedia message.");
		if (msg == null) {
			Logger.warn(logTag, "the multiMedia message received is null.");
			return;
		}
		Collection items = null;
		// The extension is taken as present, because onResponse calls this method only after
		// finding it.
		MultiMediaPacketExtension multiMediaExt = (MultiMediaPacketExtension) msg.getExtension("data",
				"solnora-multimedia");
		items = multiMediaExt.getMultiMediaItems();
		Iterator i = items.iterator();
		MultiMediaPacketExtension.Item file = null;
		MultiMediaPacketExtension.Info info = null;
		while (i.hasNext()) {
			Object item = i.next();
			if (item instanceof MultiMediaPacketExtension.Item) {
				file = (MultiMediaPacketExtension.Item) item;
			} else if (item instanceof MultiMediaPacketExtension.Info) {
				info = (MultiMediaPacketExtension.Info) item;
			}
		}
		
		// mime type of the content. eg. audio/mp3
		String type = null;
		// dbank file id.
		String id = null;
		// remark field.
		String remark = null;
		// time field.
		String time = null;
		MessageItem mi = null;
		String fromId = StringUtil.stripJidDomain(msg.getFrom());
		if (file != null) {
			type = file.getType();
			id = file.getCid();
		}
		if (info != null) {
			remark = info.getRemark();
			time = info.getTime();
		}
		
		// Without an Item there is no type, so the message is dropped with no receipt.
		if (type == null) {
			return;
		}
		boolean isPic = false;
		// Mime types match only the exact strings listed. For example, "image/jpeg" is a picture
		// but "image/bmp" is not, and any unmatched type other than video/mp4 is dropped silently
		// without a receipt.
		if (type.equals("image/gif") || type.equals("image/png")
				|| type.equals("image/jpeg") || type.equals("image/tiff") || type.equals("image/jpg")) {
			isPic = true;
		}
		
		boolean isAudio = false;
		if (type.equals("audio/basic") || type.equals("audio/x-wav")
				|| type.equals("audio/x-mpeg") || type.equals("audio/x-mpeg-2")
				|| type.equals("audio/mp3") || type.equals("audio/amr") || type.equals("audio/caf")
				|| type.equals("audio/wma") || type.equals("audio/wav") || type.equals("audio/aac")) {
			isAudio = true;
		}
		
		if (isPic) {
			// picture. save it and request its download.
			Logger.info(logTag, "Receive a picture message.");
			mi = new MessageItem(0, 0,
					2, null, receivedTime, fromId, null, msg.getPacketID(), id);
			if (remark != null) {
				ExtraJson jsonObject = null;
	            try {
		            jsonObject = new ExtraJson(remark);
		            if (jsonObject.has(GlobalState.photoMarker)) {
						if(!jsonObject.isNull(GlobalState.photoMarker)){
							mi.quote = jsonObject.getString(GlobalState.photoMarker);
						}
		            }
	            } catch (NetException e) {
		            e.printStackTrace();
	            }
			}
            
			// deleted marks the item as waiting for its download. locked keeps the delayed flag so
			// that onDownloadFailed can deliver the item later with the right notification.
			mi.deleted = true;
			mi.locked = delayed;
			mi.requestCode = 2;
		} else if (isAudio) {
			// audio , the same operation as picture.
			Logger.info(logTag, "Receive a audio message.");
			mi = new MessageItem(0, 0,
					5, null, receivedTime, fromId, null, msg.getPacketID(), id);
			mi.deleted = true;
			mi.locked = delayed;
			mi.requestCode = 4;
		} else if (type.equals("video/mp4")) {
			mi = new MessageItem(0, 0,
					9, null, receivedTime, fromId, null, msg.getPacketID(), id);
			mi.folder = time;
			mi.deleted = true;
			mi.locked = delayed;
			mi.requestCode = 5;
		}
		
		// 处理mi
		if (mi != null) {
			// The item is stored first, so its row id is in mi.mediaType before the download is
			// queued. The receipt is sent whether or not queuing succeeded.
			mi.mediaType = ChatManager.getInstance(context).addMessage(mi);
			sendMessage(mi);
			CommonUtil.saveMessageRecord(mi, context);
			
			// 发送回执
			sendReceipt(fromId, msg.getPacketID(), deliveredType);
		}
		
	}
	
	/**
	 * A composing state maps to type 6 and paused to type 7. Any other state leaves the request's
	 * default type. Only an open chat with that sender is told.
	 */
	private void handleComposingMessage(Message msg) {
		Logger.info(logTag, "receive a composing message.");
		if (msg == null) {
			Logger.warn(logTag, "the composing message received is null.");
			return;
		}
		String fromId = StringUtil.stripJidDomain(msg.getFrom());
		MessageRequest request = null;
		ChatStateExtension chatState = (ChatStateExtension) msg.getExtension("http://jabber.org/protocol/chatstates");
		String type = chatState.getElementName();
		request = new MessageRequest();
		request.setFileName(fromId);
		if (type.equals("composing")) {
			request.setType(6);
		} else if (type.equals("paused")) {
			request.setType(7);
		}
		if (isCurrentChat(fromId)) {
			dispatchResponse(0, request);
		}
	}
	
	/**
	 * 按消息的mediaUrl下载文件到对应的本地目录
	 * Returns the download start result: 0 started, -2 no url or bad request, -3 no mcode.
	 */
	public final int downloadFile(MessageItem mi) {
		// test mi.mediaUrl is null.
		if (mi.label == null) {
			// A missing label reports failure and returns -2 before any download starts.
			Logger.info(logTag, "downloadFile fail,mi.mediaUrl=" + mi.label);
			onDownloadFailed(mi);
			return -2;
		}
		// The target directory depends on the request code. Codes outside 3 to 7 leave it empty,
		// so the download goes to "/".
		String url = "";
		if (5 == mi.requestCode) {
			url = AppConstants.videoThumbnailDir;
		} else if (6 == mi.requestCode) {
			url = AppConstants.videoDir;
		} else if (3 == mi.requestCode) {
			url = AppConstants.picDir;
		} else if (4 == mi.requestCode) {
			url = AppConstants.voiceDir;
		} else if (7 == mi.requestCode) {
			url = AppConstants.mapDir;
		}

		com.huawei.hotalk.logic.bitmap.DownloadHandler handler = new com.huawei.hotalk.logic.bitmap.DownloadHandler(mediaHandler, mi,
				context, mi.requestCode);
		// Failure handling matches downloadByType case 2, except that here the mcode request comes
		// before the failure report.
		int result = DownloadFileImpl.getInstance().startDownloadToPath(
				new StringBuilder(String.valueOf(mi.label)).append("?op=")
						.append(StringUtil.getOperationName(mi.requestCode)).toString(),
				new StringBuilder(String.valueOf(url)).append("/").toString(), handler);
		if (result == -2) {
			// call back. tell ui download fail.
			onDownloadFailed(mi);
		} else if (result == -3) {
			// no network, request mcode
			RegManagerImpl.getInstance().requestMcode();
			onDownloadFailed(mi);
		}
		return result;
	}
	
	/**
	 * 上传文件
	 * 
	 * @param mi
	 * @param filePath
	 *            文件的本地路径
	 */
	private void uploadFile(MessageItem mi, String filePath) {
		// An empty or blank path fails at once.
		if (filePath != null && !"".equals(filePath.trim())) {
			Logger.info(logTag, "pathForUpload is not null.");
			UploadHandler handler = new UploadHandler(mi, fileHandler, SolnoraService.getUploadFileThread().getLooper());
			boolean needGP = true;
			// Map images (code 7) upload with needGP false and everything else with true. A -2
			// result marks the upload failed, and -3 first requests a new mcode.
			if (7 == mi.requestCode) {
				needGP = false;
			}
			int result = UploadFileImpl.getInstance().upload(filePath, needGP, handler);
			if (result == -2) {
				setUploadFail(mi);
			} else if (result == -3) {
				// NONETWORK, we request mcode at here
				RegManagerImpl.getInstance().requestMcode();
				setUploadFail(mi);
			} else if (result == -3) {
				setUploadFail(mi);
			}
		} else {
			setUploadFail(mi);
			Logger.info(logTag, "there is no file content can be sent, there may be somgthing wrong!");
		}
	}
	
	/**
	 * Uploads to "/Netdisk/" on the disk service when a local path is given, with results coming
	 * back through fileHandler. Without a path, an existing content id (target) starts an
	 * attribute fetch with request code 1 instead. With neither, only a log line is written and
	 * the item is left unchanged.
	 */
	private void uploadFileToDbank(MessageItem mi, String pathForUpload) {
		Logger.info(logTag, "in uploadFileDbankImpl function.");
		if (pathForUpload != null && !"".equals(pathForUpload.trim())) {
			Logger.info(logTag, "in uploadFileDbankImpl function.pathForUpload is not null.");
			FileUploadHandler fBack = new FileUploadHandler(mi, fileHandler, SolnoraService.getUploadFileThread().getLooper());
			FileUploadLogic.getInstance().uploadFile(
					new StringBuilder(String.valueOf(pathForUpload)).toString(),
					fBack, "/Netdisk/", "");
		} else if (mi.target != null && !"".equals(mi.target.trim())) {
			Logger.info(logTag, "in uploadFileDbankImpl function.cid is not null.");
			com.huawei.hotalk.handler.DownloadHandler handler = new com.huawei.hotalk.handler.DownloadHandler(
					mediaHandler, mi, context, 1);
			GetAttrRequest request = new GetAttrRequest(handler, "http://api.dbank.com/rest.php");
			request.appId = mi.target;
			request.execute();
		} else {
			Logger.info(logTag, "in uploadFileDbankImpl function. there is no file content can be sent, there may be somgthing wrong!");
		}
	}
	
	/**
	 * 发送位置文件
	 * 
	 * @param mi
	 * @param latitude
	 * @param longitude
	 * @param positionText
	 */
	private void sendPositionMsg(MessageItem mi, String latitude,
			String longitude, String positionText) {
		// Builds one geolocation item. Latitude and longitude are concatenated with "" only to
		// turn them into strings.
		Message message = new Message();
		GeolocPacketExtension geoLoc = new GeolocPacketExtension("data",
				"solnora-geoloc");
		
		GeolocPacketExtension.Item geoLocItem = new GeolocPacketExtension.Item("" + latitude, "" + longitude, positionText, "");
		geoLoc.addGeolocItem(geoLocItem);
		
		// A broadcast goes as Type.normal to the multi-message address, reusing mi.origin as the
		// packet id. A single chat goes as Type.chat to the bare id plus the default domain, with
		// a fresh packet id stored on the row.
		if (mi.recipients != null && mi.recipients.size() > 0) {
			message.setPacketID(mi.origin);
			message.setType(Type.normal);
			message.setTo("mcm@multimsg.chat.example");
			String jids = "";
			for (int i = 0; i < mi.recipients.size(); i++) {
				jids += mi.recipients.get(i) + "@"
						+ "chat.example";
				if (i < mi.recipients.size() - 1) {
					jids += ";";
				}
			}
			geoLoc.setJid(jids);
		} else {
			mi.origin = message.getPacketID();
			ChatManager.getInstance(context).setMessagePacketId(mi.mediaType, mi.origin);
			message.setType(Type.chat);
			message.setTo(mi.sender + "@"
					+ "chat.example");
		}
		
		message.addExtension(geoLoc);
		message.setFrom(GlobalState.jid);
		sendMessage(message, true);
		Logger.debug(logTag, "in sendPositionMsg. and packetId = " + mi.origin
				+ ", solnoraId = " + mi.sender + ", mi.msgId = " + mi.mediaType);
		
	}

	/**
	 * 发送位置文件
	 * 
	 * @param mi
	 * @param latitude
	 * @param longitude
	 * @param positionText
	 */
	private void sendMultiMapMessage(MessageItem mi, String latitude,
			String longitude, String positionText) {

		// Sends a map image already stored on the disk service to the deliver address. The first
		// attachment, if any, becomes an Icon item, and an Info item carries latitude, longitude
		// and the place text.
		Message message = new Message();
		message.setTo("file@deliver.chat.example");

		DbankFileInfo item = null;
		if (mi.attachments != null && mi.attachments.size() > 0) {
			item = (DbankFileInfo) mi.attachments.get(0);
		}

		MultiMediaPacketEx.Icon icon = null;
		if(item!=null){
			icon = new MultiMediaPacketEx.Icon(item.url,
					item.fileName, item.kind, item.md5,
					String.valueOf(item.fileSize));
		}

		MultiMediaPacketEx multiMediaPacketEx = new MultiMediaPacketEx(
				"data", "solnora-multimedia");
		// 生成并添加item
		if(icon!=null){
			multiMediaPacketEx.addMultiMediaItems(icon);
		}
		
		String jids = "";
		if (mi.recipients != null && mi.recipients.size() > 0) {
			// it is multy send.
			message.setPacketID(mi.origin);
			message.setType(Type.normal);
			for (int i = 0; i < mi.recipients.size(); i++) {
				jids += mi.recipients.get(i) + "@"
						+ "chat.example";
				if (i < mi.recipients.size() - 1) {
					jids += ";";
				}
			}
		} else {
			mi.origin = message.getPacketID();
			ChatManager.getInstance(context).setMessagePacketId(mi.mediaType, mi.origin);
			message.setType(Type.chat);
			jids = mi.sender + "@"
					+ "chat.example";
		}
		// The recipient JIDs go into the extension rather than the packet's to field, together
		// with the session id from GlobalState.nspSid.
		multiMediaPacketEx.setJid(jids);
		multiMediaPacketEx.setNsp_sid(GlobalState.nspSid);
		multiMediaPacketEx.setType("app/geoloc");
		multiMediaPacketEx.addMultiMediaItems(new MultiMediaPacketEx.Info(
				latitude, longitude, positionText, " "));

		message.addExtension(multiMediaPacketEx);
		message.setFrom(GlobalState.jid);
		sendMessage(message, true);
		Logger.debug(logTag, "in sendMultiMapMsg. and packetId = " + mi.origin
				+ ", solnoraId = " + mi.sender + ", mi.msgId = " + mi.mediaType);
	}
	
	/**
	 * 发送vCard
	 * 
	 * @param mi
	 */
	private void sendVCard(MessageItem mi) {
		// mi.text is JSON holding "name" and "phones". If parsing fails, the card stays empty but
		// is still sent.
		Message message = new Message();
		VCard mVCard = new VCard();
		
		try {
    		ExtraJson json = new ExtraJson(mi.text);
    		mVCard.setNickName(json.getString("name"));
        	mVCard.setPhoneHome("CELL", json.getString("phones"));
        } catch (NetException e) {
        	e.printStackTrace();
        }

		// A broadcast uses the multivcard extension with only the ";"-joined recipient list. A
		// single chat attaches the card itself and is addressed through hashCache.
		if (mi.recipients != null && mi.recipients.size() > 0) {
			String jids = "";
			message.setPacketID(mi.origin);
			message.setType(Type.chat);
			message.setTo("mcm@multimsg.chat.example");
			for (int i = 0; i < mi.recipients.size(); i++) {
				jids += mi.recipients.get(i) + "@"
						+ "chat.example";
				if (i < mi.recipients.size() - 1) {
					jids += ";";
				}
			}

			VCardPacketExtension vCardMultiItem = new VCardPacketExtension(
					"data", "solnora-multivcard");
			vCardMultiItem.setJid(jids);
			message.addExtension(vCardMultiItem);
		} else {
			// vCard item extension. will contains an vCard item.
			VCardPacketExtension vCardItem = new VCardPacketExtension(
					"data", "solnora-vcard");
			vCardItem.addVCardItems(mVCard);

			mi.origin = message.getPacketID();
			ChatManager.getInstance(context).setMessagePacketId(mi.mediaType, mi.origin);
			message.setType(Type.chat);
			String fullJid;
			if (GlobalState.hashCache != null && GlobalState.hashCache.containsKey(mi.sender)) {
				fullJid = (String)GlobalState.hashCache.get(mi.sender);
			} else {
				fullJid = new StringBuilder(String.valueOf(mi.sender))
						.append("@")
						.append("chat.example").toString();
			}
			message.setTo(fullJid);
			message.addExtension(vCardItem);
		}
		
		message.setFrom(GlobalState.jid);

		sendMessage(message, true);

	}
	
	/**
	 * 发送视频
	 * 
	 * @param mi
	 */
	private void sendVideoMessage(MessageItem mi) {
		// Requires exactly two attachments, each with url, fileName and md5. Otherwise it logs and
		// returns without telling listeners.
		if (null == mi || null == mi.attachments || 2 != mi.attachments.size()
				|| null == mi.attachments.get(0)
				|| null == ((DbankFileInfo) mi.attachments.get(0)).url
				|| null == ((DbankFileInfo) mi.attachments.get(0)).fileName
				|| null == ((DbankFileInfo) mi.attachments.get(0)).md5
				|| null == mi.attachments.get(1)
				|| null == ((DbankFileInfo) mi.attachments.get(1)).url
				|| null == ((DbankFileInfo) mi.attachments.get(1)).fileName
				|| null == ((DbankFileInfo) mi.attachments.get(1)).md5) {
			Logger.info(logTag,
					"error. the param is null or error while calling sendVideoMsg().");
			return;
		}
		Message message = new Message();
		message.setTo("file@deliver.chat.example");
		
		MultiMediaPacketEx mmpe = new MultiMediaPacketEx("data",
				"solnora-multimedia");
		// video
		DbankFileInfo dbFileInfo = findMatchingItem(mi.attachments, "video");
		// The video and its thumbnail are chosen by name match, not by their position in the list.
		// The mime type sent later comes from the video's file name.
		MultiMediaPacketEx.File file = new MultiMediaPacketEx.File(
							dbFileInfo.url, dbFileInfo.fileName, dbFileInfo.kind,
							dbFileInfo.md5, String.valueOf(dbFileInfo.fileSize));
		mmpe.addMultiMediaItems(file);
		// thumbnail
		DbankFileInfo thumbInfo = findMatchingItem(mi.attachments, "image");
		MultiMediaPacketEx.Icon fileIcon = new MultiMediaPacketEx.Icon(
							thumbInfo.url, thumbInfo.fileName, thumbInfo.kind,
							thumbInfo.md5, String.valueOf(thumbInfo.fileSize));
		mmpe.addMultiMediaItems(fileIcon);
		// The Info item carries the duration from mi.folder.
		MultiMediaPacketEx.Info info = new MultiMediaPacketEx.Info(mi.folder, null);
		mmpe.addMultiMediaItems(info);
		String jids = "";
		if (mi.recipients != null && mi.recipients.size() > 0) {
			message.setPacketID(mi.origin);
			message.setType(Type.normal);
			for (int i = 0, c = mi.recipients.size(); i < c; i++) {
				jids += mi.recipients.get(i) + "@"
						+ "chat.example";
				if (i < c - 1) {
					jids += ";";
				}
			}
		} else {
			mi.origin = message.getPacketID();
			ChatManager.getInstance(context).setMessagePacketId(mi.mediaType, mi.origin);
			message.setType(Type.chat);
			jids = mi.sender + "@"
					+ "chat.example";
		}
		mmpe.setJid(jids);
		mmpe.setNsp_sid(GlobalState.nspSid);
		mmpe.setType(StringUtil.getMimeType(dbFileInfo.fileName));
		message.addExtension(mmpe);
		
		message.setFrom(GlobalState.jid);
		// Sent with retry false, unlike every other sender in this class.
		sendMessage(message, false);
	}
	
	/**
	 * 发送文件消息
	 * 
	 * @param mi
	 */
	final void sendMultiMediaMessage(MessageItem mi) {
		// Needs a first attachment with md5, fileName and url, otherwise it warns and returns. The
		// mime type sent comes from that attachment's file name.
		DbankFileInfo item = null;
		if (mi.attachments != null && mi.attachments.size() > 0) {
			item = (DbankFileInfo) mi.attachments.get(0);
		}
		
		if (null == item || null == item.md5 || null == item.fileName
				|| null == item.url) {
			Logger.warn(logTag,
					"error. the param is null or error while calling sendMultiMsg().");
			return;
		}
		
		Message message = new Message();
		message.setTo("file@deliver.chat.example");
		// 生成file item
		MultiMediaPacketEx.File file = new MultiMediaPacketEx.File(
				item.url, item.fileName, item.kind,
				item.md5, String.valueOf(item.fileSize));

		MultiMediaPacketEx multiMediaPacketEx = new MultiMediaPacketEx(
				"data", "solnora-multimedia");
		// 生成并添加item
		multiMediaPacketEx.addMultiMediaItems(file);
		
		String jids = "";
		if (mi.recipients != null && mi.recipients.size() > 0) {
			// it is multy send.
			message.setPacketID(mi.origin);
			message.setType(Type.normal);
			for (int i = 0; i < mi.recipients.size(); i++) {
				jids += mi.recipients.get(i) + "@"
						+ "chat.example";
				if (i < mi.recipients.size() - 1) {
					jids += ";";
				}
			}
		} else {
			mi.origin = message.getPacketID();
			ChatManager.getInstance(context).setMessagePacketId(mi.mediaType, mi.origin);
			message.setType(Type.chat);

			jids = mi.sender + "@"
					+ "chat.example";
		}
		multiMediaPacketEx.setJid(jids);
		multiMediaPacketEx.setNsp_sid(GlobalState.nspSid);
		multiMediaPacketEx.setType(StringUtil.getMimeType(item.fileName));
		// voice
		if (5 == mi.protocol) {
			// Voice (protocol 5) adds an Info item with the duration. Pictures (protocol 2) add
			// one whose remark is the quote JSON.
			MultiMediaPacketEx.Info info = new MultiMediaPacketEx.Info(mi.folder, null);
			multiMediaPacketEx.addMultiMediaItems(info);
		}
		//添加remark
		if(2==mi.protocol) {
			try {
	            ExtraJson jsonHolder = new ExtraJson();
	            if (null != mi.quote && mi.quote.length() > 0) {
		            jsonHolder.put(GlobalState.photoMarker, mi.quote);
	            }
	            MultiMediaPacketEx.Info info= new MultiMediaPacketEx.Info(null, jsonHolder.toString());
	            multiMediaPacketEx.addMultiMediaItems(info);
            } catch (NetException e) {
	            e.printStackTrace();
            }
		}
		message.addExtension(multiMediaPacketEx);
		message.setFrom(GlobalState.jid);
		sendMessage(message, true);
	}
	
	/**
	 * True when mi has a non-empty media id (subject) or url (label); a null mi gives false. A
	 * blank string such as " " counts as present here, unlike the trimmed checks in
	 * sendNewMediaMessage.
	 */
	static boolean hasMediaIdOrUrl(MessageItem mi) {
		return mi != null ? ((mi.subject != null && !"".equals(mi.subject)) || (mi.label != null && !"".equals(mi.label))) : false;
	}
	
	/**
	 * Checks the attributes needed for the disk route. Protocols 2, 3 and 5 need exactly one
	 * complete attachment, protocol 9 needs exactly two, and any other protocol gives false.
	 */
	static boolean hasFileAttributes(MessageItem mi) {
		switch (mi.protocol) {
		case 2:
		case 3:
		case 5:
			if (mi.attachments != null && 1 == mi.attachments.size()
					&& null != mi.attachments.get(0)
					&& null != ((DbankFileInfo) mi.attachments.get(0)).url
					&& null != ((DbankFileInfo) mi.attachments.get(0)).fileName
					&& null != ((DbankFileInfo) mi.attachments.get(0)).md5) {
				return true;
			}
			break;
		case 9:
			if (mi.attachments != null && 2 == mi.attachments.size()
					&& null != mi.attachments.get(0)
					&& null != ((DbankFileInfo) mi.attachments.get(0)).url
					&& null != ((DbankFileInfo) mi.attachments.get(0)).fileName
					&& null != ((DbankFileInfo) mi.attachments.get(0)).md5
					&& null != mi.attachments.get(1)
					&& null != ((DbankFileInfo) mi.attachments.get(1)).url
					&& null != ((DbankFileInfo) mi.attachments.get(1)).fileName
					&& null != ((DbankFileInfo) mi.attachments.get(1)).md5) {
				return true;
			}
			break;
		default:
			break;
		}
		return false;
	}
	
	@Override
	public final int sendRequest(ResultCallback cb) {
		// A null cb returns -2, and any other callback is appended and 0 returned. The same
		// callback may be registered more than once.
		int errorCode = 0;
		if (cb == null) {
			Logger.info(logTag, "register fail, the param cb is null.");
			return -2;
		}
		if (listeners == null) {
			listeners = new ArrayList();
		}
		
		synchronized (listeners) {
			listeners.add(cb);
		}
		
		return errorCode;
	}
	
	@Override
	public final void removeRequest(ResultCallback cb) {
		// Removes one occurrence of cb. A callback that was never added is ignored.
		if (listeners == null) {
			return;
		}
		if (listeners.contains(cb)) {
			synchronized (listeners) {
				listeners.remove(cb);
			}
		}
	}

	/**
	 * Same as sendRequest; addListener and removeListener are plain aliases.
	 */
	public final int addListener(ResultCallback cb) {
		return sendRequest(cb);
	}

	public final void removeListener(ResultCallback cb) {
		removeRequest(cb);
	}
	
	@Override
	public final int sendMessage(MessageItem mi) {
		
		// Returns -1 before the service is ready. Otherwise it posts what 4 with the item to
		// sendHandler and returns 0, without checking mi. The receive paths call this to queue
		// downloads.
		if (!GlobalState.serviceReady) {
			// service not start.
			return -1;
		}
		
		android.os.Message message = sendHandler.obtainMessage();
		message.what = 4;
		message.obj = mi;
		sendHandler.sendMessage(message);
		return 0;
	}
	
	@Override
	public final int retryMessage(MessageItem mi) {
		
		// A null mi returns -2 only after the service check. A valid item is posted as what 2.
		if (!GlobalState.serviceReady) {
			// service not start.
			return -1;
		}
		
		// 这里说明参数不对，参数有问题。
		if (mi == null) {
			Logger.info(logTag, "bad request. send message error. the param mi is null.");
			return -2;
		}
		
		android.os.Message message = sendHandler.obtainMessage();
		message.what = 2;
		message.obj = mi;
		sendHandler.sendMessage(message);
		return 0;
	}
	
	@Override
	public final int sendNotice(int cmd, String SolnoraUserID) {
		// 服务不可用时返回错误码。
		if (!GlobalState.serviceReady) {
			// service not start.
			return -1;
		}
		
		// 这里说明参数不对，参数有问题。
		if (SolnoraUserID == null) {
			Logger.info(logTag, "bad request. send message error. the param toHiMsgUserID is null.");
			return -2;
		}
		
		// cmd travels in arg1 and the user id in obj. cmd is not checked here, so an invalid value
		// is caught only when sendChatState runs.
		android.os.Message message = sendHandler.obtainMessage();
		message.what = 5;
		message.arg1 = cmd;
		message.obj = SolnoraUserID;
		sendHandler.sendMessage(message);
		return 0;
	}
	
	@Override
	public final int sendText(String toSolnoraUserID, String packetID) {
		
		// The argument check comes before the service check, so null arguments give -2 even when
		// the service is down. Connection (-21) and authentication (-22) are then checked before
		// {toSolnoraUserID, packetID} is queued as what 3.
		if (packetID == null || toSolnoraUserID == null) {
			Logger.info(logTag, "bad request. send message read status error. the param packetID or solnoraID is null, or both null.");
			return -2;
		}
		
		// 服务不可用时返回错误码。
		if (!GlobalState.serviceReady) {
			// service not start.
			return -1;
		}
		
		// check xmpp is connected or not.
		if (!XmppConnectionManager.getInstance().isConnected()) {
			return -21;
		}
		
		// check is it authed.
		if (!XmppConnectionManager.getInstance().isAuthenticated2()) {
			return -22;
		}
		
		android.os.Message message = sendHandler.obtainMessage();
		message.what = 3;
		message.obj = new String[] { toSolnoraUserID, packetID };
		sendHandler.sendMessage(message);
		return 0;
	}
	
	@Override
	public final void onResponse(PacketResponse response) {
		// Response type -1 is an incoming message and type 0 is the server's answer to one of our
		// sends. Other types are ignored.
		switch (response.getType()) {
		case -1: {
			Message message = (Message) response.getPacket();
			Logger.debug(logTag, "the message receive from XmppPacketDispatch : " + message.toXML());
			// Only chat and normal messages are handled; every other message type is dropped.
			if (Type.chat != message.getType() && Type.normal != message.getType()) {
				Logger.info(logTag, "the packet is not a chat packet, throw away.");
				break;
			}
			// receipt of a message sent by us
			if (message.getExtension("jabber:x:event") != null) {
				// A jabber:x:event extension makes this a receipt for one of our own messages,
				// found by the packet id inside the event. A single-chat row takes precedence over
				// a broadcast row, and the broadcast lookup passes the sender id.
				MessageEvent event = (MessageEvent) message.getExtension("jabber:x:event");
				if (event == null) {
					Logger.info(logTag, "error. the message repert event is null.");
					break;
				}
				String fromId = StringUtil.stripJidDomain(message.getFrom());
				String packetId = event.getPacketID();
				int msgId = ChatManager.getInstance(context).getMessageIdByPacketId(packetId);
				Logger.info(logTag, "the packetId = " + packetId + " solnoraId:" + fromId);
				int broadcastId = BroadcastChatManager.getInstance(context).saveBroadcastInfo(packetId, fromId);
				if (-1 == msgId && -1 == broadcastId) {
					Logger.info(logTag, "error. the message is not exists in local.");
					break;
				}
				if (-1 != msgId) {
					Logger.info(logTag, "receive single chat message report");
					MessageRequest request = new MessageRequest();
					// Delivered is checked first, so an event carrying both flags counts only as
					// delivered. Status 2 means delivered and 4 means displayed, and the open chat
					// gets type 9 or 10.
					if (event.isDelivered()) {
						ChatManager.getInstance(context).markDelivered(packetId);
						CommonUtil.updateMessageStatus(fromId, msgId, 2);
						if (isCurrentChat(fromId)) {
							MessageItem mitemp = new MessageItem();
							mitemp.mediaType = msgId;
							mitemp.origin = packetId;
							request.setType(9);
							request.setMessage(mitemp);
							dispatchResponse(0, request);
						}
						break;
					}
					if (event.isDisplayed()) {
						ChatManager.getInstance(context).markDisplayed(packetId);
						CommonUtil.updateMessageStatus(fromId, msgId, 4);
						if (isCurrentChat(fromId)) {
							MessageItem mitemp = new MessageItem();
							mitemp.mediaType = msgId;
							mitemp.origin = packetId;
							request.setType(10);
							request.setMessage(mitemp);
							dispatchResponse(0, request);
						}
					}
					break;
				}
				if (-1 != broadcastId) {
					Logger.info(logTag, "receive brocast chat message report");
					MessageRequest request = new MessageRequest();
					if (event.isDelivered()) {
						BroadcastChatManager.getInstance(context).updateReportStatus(broadcastId, 2);
						if (isCurrentChatById(broadcastId)) {
							MessageItem mitemp = new MessageItem();
							mitemp.mediaType = broadcastId;
							mitemp.origin = packetId;
							request.setType(9);
							request.setMessage(mitemp);
							dispatchResponse(0, request);
						}
						break;
					}
					if (event.isDisplayed()) {
						BroadcastChatManager.getInstance(context).updateReportStatus(broadcastId, 4);
						if (isCurrentChatById(broadcastId)) {
							MessageItem mitemp = new MessageItem();
							mitemp.mediaType = broadcastId;
							mitemp.origin = packetId;
							request.setType(10);
							request.setMessage(mitemp);
							dispatchResponse(0, request);
						}
					}
				}
				break;
			}
			if (message == null) {
				Logger.warn(logTag, "receive a null message.");
				break;
			}
			Logger.info(logTag, "receive a message and the message is: " + message.toXML());
			String fromId = StringUtil.stripJidDomain(message.getFrom());
			long receivedTime = System.currentTimeMillis();
			// A delay stamp from offline storage becomes the received time. A delayed message
			// already stored for this packet id and sender is dropped, so replayed messages are
			// not stored twice.
			DelayInfo delayInfo = (DelayInfo) message.getExtension("urn:xmpp:delay");
			boolean delayed;
			if (delayInfo != null) {
				receivedTime = delayInfo.getStamp().getTime();
				if (ChatManager.getInstance(context).findMessage(message.getPacketID(), fromId) != null) {
					Logger.info(logTag,
							"the message has reveived and stored in local. dispath the delay message received.");
					break;
				}
				delayed = true;
			} else {
				delayed = false;
			}
			// The full JID is cached under the bare id, and later sends look it up there to reach
			// the same resource.
			GlobalState.hashCache.put(fromId, message.getFrom());
			// text message
			if (message.getBody() != null) {
				// A body makes the message text (protocol 1), which wins over every extension
				// checked below. Each receive path stores the item, sends a delivered receipt,
				// saves the record and then delivers a type 11 request.
				Logger.info(logTag, "receive a text message.");
				if (message == null) {
					Logger.warn(logTag, "the text message received is null.");
					break;
				}
				String senderId = StringUtil.stripJidDomain(message.getFrom());
				String packetId = message.getPacketID();
				MessageItem mi = new MessageItem(0, 0, 1, message.getBody(),
						receivedTime, senderId, null, packetId, null);
				mi.mediaType = ChatManager.getInstance(context).addMessage(mi);
				sendReceipt(senderId, packetId, deliveredType);
				CommonUtil.saveMessageRecord(mi, context);
				MessageRequest request = new MessageRequest();
				request.setType(11);
				request.setMessage(mi);
				deliverMessage(mi, request, delayed);
				break;
			}
			// position message
			if (message.getExtension("data", "solnora-geoloc") != null) {
				Logger.info(logTag, "receive a position message.");
				if (message == null) {
					Logger.warn(logTag, "the position message received is null.");
					break;
				}
				String senderId = StringUtil.stripJidDomain(message.getFrom());
				Collection geolocItems = ((GeolocPacketExtension) message.getExtension("data", "solnora-geoloc"))
						.getGeolocItems();
				if (geolocItems != null && geolocItems.iterator().hasNext()) {
					GeolocPacketExtension.Item item = (GeolocPacketExtension.Item) geolocItems.iterator().next();
					ExtraJson json = new ExtraJson();
					String cid = null;
					try {
						// Coordinates must lie strictly inside the ranges, so a latitude of 90.0
						// or a longitude of -180.0 is rejected. The break leaves the whole switch,
						// so a rejected message is neither stored nor acknowledged.
						double latitude = Double.valueOf(item.getLat());
						double longitude = Double.valueOf(item.getLon());
						String position = item.getPosition();
						cid = item.getCid();
						if (-180.0 >= longitude || 180.0 <= longitude || -90.0 >= latitude
								|| 90.0 <= latitude) {
							Logger.warn(logTag,
									"the location info is erro. the longitude is not in (-180, 180), or the latitude is not in (-90, 90).");
							break;
						}
						json.put("position",
								new StringBuilder(String.valueOf(latitude)).append(",").append(longitude)
										.toString());
						if (position != null) {
							json.put("positionText", position);
						}
					} catch (NetException e) {
						e.printStackTrace();
					}
					MessageItem mi = new MessageItem(0, 0, 3, json.toString(),
							receivedTime, senderId, null, message.getPacketID(), cid);
					mi.mediaType = ChatManager.getInstance(context).addMessage(mi);
					sendReceipt(senderId, message.getPacketID(), deliveredType);
					CommonUtil.saveMessageRecord(mi, context);
					// no local map image yet: download it first
					if (cid != null && !"".equals(cid.trim())
							&& "".equals(CommonUtil.getCachedAvatarPath(item.getLat(), item.getLon()))) {
						// A content id with no cached map image queues a code 7 download and
						// returns without delivering here.
						mi.deleted = true;
						mi.requestCode = 7;
						sendMessage(mi);
						break;
					}
					MessageRequest request = new MessageRequest();
					request.setType(11);
					request.setMessage(mi);
					deliverMessage(mi, request, delayed);
				}
				break;
			}
			// vCard message
			if (message.getExtension("data", "solnora-vcard") != null) {
				Logger.info(logTag, "receive a vcard message.");
				if (message == null) {
					Logger.warn(logTag, "the vcard message received is null.");
					break;
				}
				String senderId = StringUtil.stripJidDomain(message.getFrom());
				Collection vCardItems = ((VCardPacketExtension) message.getExtension("data", "solnora-vcard"))
						.getVCardItems();
				if (vCardItems != null && vCardItems.iterator().hasNext()) {
					VCard card = (VCard) vCardItems.iterator().next();
					ExtraJson json = new ExtraJson();
					try {
						if (card.getNickName() != null) {
							json.put("name", card.getNickName());
						}
						if (card.getPhoneHome("CELL") != null) {
							json.put("phones", card.getPhoneHome("CELL"));
						}
					} catch (NetException e) {
						e.printStackTrace();
					}
					MessageItem mi = new MessageItem(0, 0, 4, json.toString(),
							receivedTime, senderId, null, message.getPacketID(), null);
					mi.mediaType = ChatManager.getInstance(context).addMessage(mi);
					sendReceipt(senderId, message.getPacketID(), deliveredType);
					CommonUtil.saveMessageRecord(mi, context);
					MessageRequest request = new MessageRequest();
					request.setType(11);
					request.setMessage(mi);
					deliverMessage(mi, request, delayed);
				}
				break;
			}
			// multimedia message from the file server
			if (message.getExtension("data", "solnora-newmedia") != null) {
				Logger.info(logTag, "receive a multiMedia message(solnora file server).");
				if (message == null) {
					Logger.warn(logTag, "the multiMedia message received is null.");
					break;
				}
				String senderId = StringUtil.stripJidDomain(message.getFrom());
				SolnoraMultimediaExtension ext = (SolnoraMultimediaExtension) message.getExtension("data",
						"solnora-newmedia");
				String type = ext.getType();
				String url = ext.getUrl();
				String time = ext.getTime();
				String size = ext.getSize();
				String remark = ext.getRemark();
				// Only messages with a url are handled. Type app/geoloc is a position; any other
				// type is cut at its first "/", so "image/png" gives "image".
				if (url != null && !"".equals(url.trim())) {
					MessageItem mi;
					if ("app/geoloc".equals(type)) {
						Logger.info(logTag, "the type of message received is app/geoloc.");
						String lat = ext.getLat();
						String lon = ext.getLon();
						if (lat == null || lon == null) {
							Logger.warn(logTag,
									"receive a geoloc message, but the lat or lon is null.");
							break;
						}
						Double latitude = Double.valueOf(lat);
						Double longitude = Double.valueOf(lon);
						if (-180.0 >= longitude || 180.0 <= longitude || -90.0 >= latitude || 90.0 <= latitude) {
							Logger.warn(logTag,
									"the position info is erro. the longitude is not in (-180, 180), or the latitude is not in (-90, 90).");
							break;
						}
						String position = ext.getPosition();
						ExtraJson json = new ExtraJson();
						try {
							json.put("position", latitude + "," + longitude);
							if (position != null) {
								json.put("positionText", position);
							}
						} catch (NetException e) {
							e.printStackTrace();
						}
						mi = new MessageItem(0, 0, 3, json.toString(), receivedTime, senderId,
								null, message.getPacketID(), null);
						mi.label = url;
						if (size != null) {
							// size must parse as a long. It is stored in timestamp, the same field
							// used for outgoing file sizes.
							mi.timestamp = Long.valueOf(size);
						} else {
							Logger.debug(logTag,
									"the size column of multimedia message is null.");
						}
						mi.number = remark;
						String mapPath = CommonUtil.getCachedAvatarPath(lat, lon);
						// With no cached map the item is stored and a code 7 download is queued.
						// It is delivered now only if queuing fails, and queuing returns -1 only
						// when the service is not ready.
						if ("".equals(mapPath)) {
							mi.deleted = true;
							mi.requestCode = 7;
							mi.mediaType = ChatManager.getInstance(context).addMessage(mi);
							int result = sendMessage(mi);
							if (-2 == result || -1 == result) {
								Logger.info(logTag,
										"there is no thumbnail in local, and BAD_REQUEST or NONETWORK is returned when calling downloadFile.");
								mi.deleted = false;
								mi.requestCode = 0;
								MessageRequest request = new MessageRequest();
								request.setType(11);
								request.setMessage(mi);
								deliverMessage(mi, request, delayed);
							}
						} else {
							mi.peer = mapPath;
							mi.mediaType = ChatManager.getInstance(context).addMessage(mi);
							MessageRequest request = new MessageRequest();
							request.setType(11);
							request.setMessage(mi);
							deliverMessage(mi, request, delayed);
						}
					} else {
						String category = type.substring(0, type.indexOf("/"));
						Logger.info(logTag, "type = " + category);
						if ("image".equals(category)) {
							Logger.info(logTag, "the type of message received is image.");
							mi = new MessageItem(0, 0, 2, null, receivedTime, senderId, null,
									message.getPacketID(), null);
							if (remark != null) {
								try {
									ExtraJson json = new ExtraJson(remark);
									if (json.has(GlobalState.photoMarker) && !json.isNull(GlobalState.photoMarker)) {
										mi.quote = json.getString(GlobalState.photoMarker);
									}
								} catch (NetException e) {
									e.printStackTrace();
								}
							}
							mi.requestCode = 2;
						} else if ("video".equals(category)) {
							Logger.info(logTag, "the type of message received is video.");
							mi = new MessageItem(0, 0, 9, null, receivedTime, senderId, null,
									message.getPacketID(), null);
							mi.folder = time;
							mi.requestCode = 5;
						} else if ("audio".equals(category)) {
							Logger.info(logTag, "the type of message received is audio.");
							mi = new MessageItem(0, 0, 5, null, receivedTime, senderId, null,
									message.getPacketID(), null);
							mi.folder = time;
							mi.requestCode = 4;
						} else {
							mi = null;
						}
						// Media items start with deleted set and the delayed flag in locked, as in
						// handleMultiMediaMessage. If queuing fails, the item is delivered at once
						// without its file.
						if (mi != null) {
							mi.label = url;
							if (size != null) {
								mi.timestamp = Long.valueOf(size);
							}
							mi.deleted = true;
							mi.locked = delayed;
							mi.number = remark;
							mi.mediaType = ChatManager.getInstance(context).addMessage(mi);
							int result = sendMessage(mi);
							if (-2 == result || -1 == result) {
								Logger.info(logTag,
										"there is no thumbnail in local, and BAD_REQUEST or NONETWORK is returned when calling downloadFile.");
								mi.deleted = false;
								mi.requestCode = 0;
								MessageRequest request = new MessageRequest();
								request.setType(11);
								request.setMessage(mi);
								deliverMessage(mi, request, delayed);
							}
						}
					}
					// The row is inserted before the download is queued, so the download's
					// update finds it by the id from addMessage.
					if (mi != null) {
						sendReceipt(senderId, message.getPacketID(), deliveredType);
						CommonUtil.saveMessageRecord(mi, context);
					}
					break;
				}
				Logger.warn(logTag, "the url of multimedia message received is null or \"\".");
				break;
			}
			// The older multimedia extension and chat states are handed to their own methods.
			if (message.getExtension("data", "solnora-multimedia") != null) {
				handleMultiMediaMessage(message, receivedTime, delayed);
				break;
			}
			if (message.getExtension("http://jabber.org/protocol/chatstates") != null) {
				handleComposingMessage(message);
				break;
			}
			// magic message
			if (message.getExtension("data", "solnora-magic") != null) {
				Logger.info(logTag, "receive a magic message(solnora magic server).");
				if (message == null) {
					Logger.warn(logTag, "the magic message received is null.");
					break;
				}
				// A magic message is stored as protocol 7 with request code 8, and its url goes
				// into label.
				String magicUrl = ((SolnoraMagicExtension) message.getExtension("data", "solnora-magic"))
						.getMagicurl();
				if (magicUrl != null && !"".equals(magicUrl.trim())) {
					String senderId = StringUtil.stripJidDomain(message.getFrom());
					MessageItem mi = new MessageItem(0, 0, 7, null,
							receivedTime, senderId, null, message.getPacketID(), null);
					// Request code 8 routes this item through dispatchNewMessage to dispatchSend
					// rather than to a download.
					mi.requestCode = 8;
					mi.deleted = true;
					mi.label = magicUrl;
					mi.mediaType = ChatManager.getInstance(context).addMessage(mi);
					int result = sendMessage(mi);
					if (-2 == result || -1 == result) {
						Logger.info(logTag,
								"there is no thumbnail in local, and BAD_REQUEST or NONETWORK is returned when calling downloadFile.");
						mi.deleted = false;
						mi.requestCode = 0;
						MessageRequest request = new MessageRequest();
						request.setType(11);
						request.setMessage(mi);
						deliverMessage(mi, request, delayed);
					}
					sendReceipt(senderId, message.getPacketID(), deliveredType);
					CommonUtil.saveMessageRecord(mi, context);
					break;
				}
				Logger.warn(logTag, "the url of magic message received is null or \"\".");
				break;
			}
			// A message with none of the recognized extensions is passed to
			// PacketDispatcher.notifyUnsupported.
			PacketDispatcher.notifyUnsupported(message);
			break;
		}
		case 0:
			// The server's answer to one of our sends, with its result code.
			handleSendMsgResponse(response.getErrorCode(), response.getPacket());
			break;
		default:
			break;
		}
	}
	
	/*
	 * Shows the message in the current chat, or posts a notification otherwise.
	 */
	void deliverMessage(MessageItem mi, MessageRequest rep, boolean delayed) {
		// If the chat with this sender is open, listeners get result 0. Otherwise a notification
		// is shown: live messages pass true. For delayed messages, only the first one after
		// resetScheduled was set passes true; it clears the flag and schedules ResetFlagTask on
		// GlobalState.timer 5000 ms later. Later delayed messages pass false, so a burst of
		// offline messages produces a single true notification.
		if (isCurrentChat(mi.sender)) {
			// current chat activity is for chat of fromId
			dispatchResponse(0, rep);
		} else {
			// post notification...
			if (!delayed) {
				CommonUtil.showNotification(mi, context.getApplicationContext(), true);
			} else if (GlobalState.resetScheduled){
				GlobalState.resetScheduled = false;
				ResetFlagTask rft = new ResetFlagTask(this);
				GlobalState.timer.schedule(rft, 5000L);
				CommonUtil.showNotification(mi, context, true);
			} else {
				CommonUtil.showNotification(mi, context, false);
			}
		}
	}

}
