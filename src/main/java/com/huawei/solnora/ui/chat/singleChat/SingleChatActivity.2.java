package com.huawei.solnora.ui.chat.singleChat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvitro.android.common.log.Logger;
import com.solnora.R;
import com.huawei.solnora.iflayer.base.RequestState;
import com.huawei.solnora.iflayer.base.ResultCallback;
import com.huawei.solnora.iflayer.message.MessageRequest;
import com.huawei.solnora.iflayer.roster.RosterWorker;
import com.huawei.solnora.iflayer.sms.SmsTask;
import com.huawei.solnora.iflayer.sms.broadcast.MessageSender;
import com.huawei.solnora.logic.avatar.AvatarListener;
import com.huawei.solnora.logic.broadcast.ChatManager;
import com.huawei.solnora.logic.contact.Callback;
import com.huawei.solnora.logic.model.MessageItem;
import com.huawei.solnora.ui.chat.ChatCommonActivity;
import com.huawei.solnora.ui.message.MessageRecord;
import com.huawei.solnora.ui.message.RecipientItem;
import com.huawei.solnora.util.CommonUtil;
import com.welvelix.com.solnora.packet.probePresenceState;

import java.io.File;
import java.text.DecimalFormat;

public class SingleChatActivity extends ChatCommonActivity implements
		View.OnClickListener, View.OnTouchListener, ResultCallback, AvatarListener, Callback {

	String solnoraId;

	MessageHolder holder;

	MessageRecord messageList2;

	String lastSearchKey;

	probePresenceState presenceState;

	int mediaType;

	MessageItem pendingMessage;

	public Handler handler2;

	@Override
	public final void onResult(int type, RequestState responseParam) {

		// A null result is ignored; each result type is turned into a handler message so the UI is
		// updated on the handler's thread.
		if (responseParam != null) {
			int event = responseParam.getState();
			if (responseParam instanceof MessageRequest) {
				MessageRequest trans = (MessageRequest) responseParam;
				String userId = trans.getFileName();
				switch (event) {

				// send result
				case 1: {
					Logger.debug("SingleChatActivity","receive a message from IfSingleChatImpl and rsp_event = SingleChatRsp.SENDMSG_RES");
					MessageRequest sendTrans = (MessageRequest) responseParam;
					switch (type) {
					case -24:
					case -23:
					case -22:
					case -21:
					case -20:
					case -1:
						// These result types look up the newest message for the sent file's path
						// and post it with code 123.
						String mediaPath = sendTrans.getFilePath();
						MessageItem successMsg = ChatManager.getInstance(
								getApplicationContext()).getLatestMessage(
								mediaPath);
						handler2.sendMessage(handler2.obtainMessage(
								123,
								successMsg));
						break;
					default:
						break;
					}
				}
					break;

				// file download result
				case 2:
					Logger.debug("SingleChatActivity","receive a message from IfSingleChatImpl and rsp_event = SingleChatRsp.DOWNLOADFILE_RES");
					MessageItem itemDw = ((MessageRequest) responseParam)
							.getMessage();
					switch (type) {
					case -1:
						// Each result resets the retry count; priority counts failed downloads,
						// and the existing threshold marks the item after the second one.
						itemDw.retryCount = 0;
						itemDw.priority++;
						// give up automatic download after two failures
						if (2 <= itemDw.priority) {
							itemDw.slot = 1;
							ChatManager.getInstance(getApplicationContext())
									.updateMessageItem(itemDw);
						}
						handler2.sendMessage(handler2.obtainMessage(
								21541, itemDw));
						break;
					case 0:
						itemDw.retryCount = 0;
						handler2.sendMessage(handler2.obtainMessage(
								148, itemDw));
						break;
					default:
						break;
					}

					break;
				// thumbnail download result
				case 3:
					Logger.debug("SingleChatActivity","receive a message from IfSingleChatImpl and rsp_event = SingleChatRsp.DOWNLOADTHUMB_RES");
					MessageItem item1 = ((MessageRequest) responseParam)
							.getMessage();
					if (type == 0) {
						item1.retryCount = 0;
						item1.slot = 0;
						// The cleared slot is saved before the UI is told, so the stored item
						// matches what is shown.
						ChatManager.getInstance(getApplicationContext())
								.updateMessageItem(item1);
						handler2.sendMessage(handler2.obtainMessage(
								148, item1));
					}
					break;

				case 4: {
					Logger.debug("SingleChatActivity","receive a message from IfSingleChatImpl and rsp_event = SingleChatRsp.DOWNLOADPROCESS_RES");
				}
					break;

				// file upload result
				case 5:
					Logger.debug("SingleChatActivity","receive a message from IfSingleChatImpl and rsp_event = SingleChatRsp.UPLOADFILE_RES");
					MessageRequest upRes = (MessageRequest) responseParam;
					switch (type) {
					case -1:
						Logger.debug("upFile", "back in SingleChatActivity. fail.");
						handler2.sendMessage(handler2.obtainMessage(
								123,
								upRes.getMessage()));
						break;
					default:
						break;
					}
					break;

				case 6:
					Logger.debug("SingleChatActivity","receive a message from IfSingleChatImpl and rsp_event = SingleChatRsp.COMPOSING_NOTIFICATION");
					// 先对状态进行判断,是否同一人,是
					if (userId.equals(solnoraId)) {
						handler2.sendEmptyMessage(114);
					}
					break;

				case 7:
					Logger.debug("SingleChatActivity","receive a message from IfSingleChatImpl and rsp_event = SingleChatRsp.PAUSE_NOTIFICATION");
					if (userId.equals(solnoraId)) {
						handler2.sendEmptyMessage(115);
					}
					break;

				case 8: {
					Logger.debug("SingleChatActivity","receive a message from IfSingleChatImpl and rsp_event = SingleChatRsp.SENT_REPORT_MSG");
					
					// Sent, delivered and displayed reports share one layout: origin in obj, media
					// type in arg1, and only what differs (124, 102, 103).
					Message statusMessage = new Message();
					MessageItem s1 = ((MessageRequest) responseParam)
							.getMessage();
					statusMessage.obj = s1.origin;
					statusMessage.arg1 = s1.mediaType;
					statusMessage.what = 124;
					handler2.sendMessage(statusMessage);
					break;
				}
				case 9: {
					Logger.debug("SingleChatActivity","receive a message from IfSingleChatImpl and rsp_event = SingleChatRsp.DELIVERED_REPORT_MSG");
					
					Message statusMessage = new Message();
					MessageItem s1 = ((MessageRequest) responseParam)
							.getMessage();
					statusMessage.obj = s1.origin;
					statusMessage.arg1 = s1.mediaType;
					statusMessage.what = 102;
					handler2.sendMessage(statusMessage);
					break;
				}
				case 10: {
					Logger.debug("SingleChatActivity","receive a message from IfSingleChatImpl and rsp_event = SingleChatRsp.DISPLAYED_REPORT_MSG");
					
					Message statusMessage = new Message();
					MessageItem s1 = ((MessageRequest) responseParam)
							.getMessage();
					statusMessage.obj = s1.origin;
					statusMessage.arg1 = s1.mediaType;
					statusMessage.what = 103;
					handler2.sendMessage(statusMessage);
					break;
				}
				/***********Recv new message***********/ 
				case 11: {
					Logger.debug("SingleChatActivity","receive a message from IfSingleChatImpl and rsp_event = SingleChatRsp.RECV_MSG");
					MessageItem itemmsg = ((MessageRequest) responseParam)
							.getMessage();
					Message tempMsg = new Message();
					// Protocols 5 and 9 share a handler code; any other protocol leaves what at 0
					// but is still posted.
					if (1 == itemmsg.protocol) {
						tempMsg.what = 101;
					} else if (3 == itemmsg.protocol) {
						tempMsg.what = 104;
					} else if (4 == itemmsg.protocol) {
						tempMsg.what = 105;
					} else if (2 == itemmsg.protocol) {
						tempMsg.what = 107;
					} else if (5 == itemmsg.protocol) {
						tempMsg.what = 109;
					} else if (9 == itemmsg.protocol) {
						tempMsg.what = 109;
					}
					tempMsg.obj = itemmsg;
					handler2.sendMessage(tempMsg);
					break;
				}

				default:
					break;
				}
			} else if (responseParam instanceof RosterWorker) {
				RosterWorker rosterWorker = (RosterWorker) responseParam;
				switch (event) {
				case 2: {
					if (rosterWorker.listener != null
							&& solnoraId != null
							&& solnoraId.equals(rosterWorker.listener.solnoraId)) {
						handler2.sendEmptyMessage(21540);
					}
				}
					break;

				// presence of the current chat partner
				case 7:
					// Presence is applied only when it is for the current partner and type is 0.
					if (solnoraId == null || rosterWorker.contactId == null
							|| !solnoraId.equals(rosterWorker.contactId)
							|| type != 0) {
						break;
					}
					// The state object is created once and then updated in place on later presence
					// results.
					if (presenceState == null) {
						presenceState = new probePresenceState();
					}
					presenceState.psType = rosterWorker.presenceState;
					presenceState.lastStamp = rosterWorker.lastStamp;
					handler2.sendEmptyMessage(65536);
					break;

				default:
					break;
				}
			} else if(responseParam instanceof SmsTask){
				SmsTask task = (SmsTask) responseParam;
				switch(task.getState()){
				// Only a state-0 task with type -1 is reported, carrying its recipient.
				case 0:
					if(type == -1){
						Message message = new Message();
						message.what = 12345;
						message.obj = task.getRecipient();
						handler2.sendMessage(message);
					}
					break;
				default:
					break;
				}
			}
		}
	}

	public final void showVideoPreview(MessageItem message) {
		if (speakAndTextLayout.getVisibility() == View.VISIBLE) {
			speakAndTextLayout.setVisibility(View.GONE);
			enterSendButton.setVisibility(View.GONE);
			chatBodyInput.setVisibility(View.VISIBLE);
			imageAndTextLayout.setVisibility(View.VISIBLE);
		}

		if (CommonUtil.isExternalStorageMounted()) {
			CommonUtil.createDirectory("/sdcard/solnora/video");
			CommonUtil.createDirectory("/sdcard/solnora/videoThumbnail");

			String videoSendPath = message.text;

			if (ChatCommonActivity.hasFileExtension(videoSendPath) == false) {
				Toast.makeText(this, getResources().getString(R.string.upload_file_format_error), Toast.LENGTH_SHORT).show();
			} else if (videoSendPath != null && videoSendPath.length() > 0) {
				// Taking the text after the last dot and lowercasing it means "clip.MP4" is
				// accepted as mp4.
				String VIDEO_EXTENSION_NAME = videoSendPath.substring(
						videoSendPath.lastIndexOf(".") + 1).toLowerCase();
				if (VIDEO_EXTENSION_NAME.equals("mp4")) {
					// 得出视频文件信息，启用图片预览功能
					File file = new File(videoSendPath);
					// File length is in bytes, so 153600 bytes gives 150.0 KB, which is over the
					// limit and stops the preview.
					float fileSize = (float) file.length() / 1024;
					if (fileSize > 100) {
						Toast.makeText(this, getResources().getString(R.string.mms_limit), Toast.LENGTH_LONG).show();
						return;
					}
					// With no required integer digit this pattern prints 0.5 as ".5".
					DecimalFormat df = new DecimalFormat("###.0");
					((TextView) imageAndTextLayout
							.findViewById(R.id.message_right)).setText(df
							.format(fileSize) + "KB");

					// These fields hold the chosen video until it is actually sent; the thumbnail
					// path comes from peer and the label from the chat_video string.
					lastSearchKey = videoSendPath;
					mediaType = 5;
					Bitmap bitmap = BitmapFactory.decodeFile(message.peer);
					showImagePreview(message.folder, bitmap);
					pendingMessage = message;
					pendingMessage.thumb = getString(R.string.chat_video);
				}
			}
		}
	}

	public final void updateCharCount(String s)
    {
        int textLength = s.length();
        // 160 characters per part for single-byte text, 70 otherwise
        int maxMsgLength = s.getBytes().length == s.length() ? 160 : 70;
        
        if (isSendAllowed()) {
            // In this mode the counter shows total length out of 200, and only once 180 characters
            // are reached.
            if(textLength >= 180){
            	String countText = new StringBuilder().append(textLength).append(
                        "/200").toString();
            	textNumCountView.setText(countText);
            	textNumCountView.setVisibility(View.VISIBLE);
            } else {
            	textNumCountView.setVisibility(View.GONE);
            }
        } else {
            // The counter stays hidden until 10 characters short of the first part's limit: 60 for
            // 70-character parts, 140 for 160-character parts.
            if(maxMsgLength == 70){
            	if(textLength >= 60){
            		// Integer division already truncates, so for 75 non-single-byte characters
            		// this gives 75 / 70 + 1 = 2 parts and 2 * 70 - 75 = 65 characters left in the
            		// last part.
            		int partCount = (int)Math.floor(textLength / 70) + 1;
            		int remainSpace = (partCount * 70) - textLength;
            		
            		String countText = new StringBuilder().append(remainSpace).append(
                            " / ").append(partCount).toString();
            		textNumCountView.setText(countText);
            		textNumCountView.setVisibility(View.VISIBLE);
            	} else {
            		textNumCountView.setVisibility(View.GONE);
            	}
            } else {
            	if(textLength >= 140){
            		// For 150 single-byte characters this gives 150 / 160 + 1 = 1 part with 160 -
            		// 150 = 10 characters left.
            		int partCount = (int)Math.floor(textLength / 160) + 1;
            		int remainSpace = (partCount * 160) - textLength;
            		
            		String countText = new StringBuilder().append(remainSpace).append(
                            " / ").append(partCount).toString();
            		textNumCountView.setText(countText);
            		textNumCountView.setVisibility(View.VISIBLE);
            	} else {
            		textNumCountView.setVisibility(View.GONE);
            	}
            }
        }
    }

	public final void sendSms(String text, String number, String name) {
		// Without a first recipient nothing is sent and the caller gets no signal.
		if(messageList2 == null
				|| messageList2.recipients == null || messageList2.recipients.size() == 0){
			return;
		}
		RecipientItem recipient = (RecipientItem) messageList2.recipients.get(0);
		if(recipient == null){
			return;
		}
		// Only the first recipient is updated and the whole record is passed to the broadcast.
		recipient.normalizedNumber = name;
		recipient.searchKey = number;
		
		Logger.debug("j.smith", "sendSms-->Content-->" + text + ";  Number-->" + recipient.number + "; Uri-->" + number);
		MessageItem message = new MessageItem(1,
				1, 1,
				text, System.currentTimeMillis(), solnoraId, null, null, null);
		MessageSender.getInstance().sendBroadcast(message, messageList2);
	}

}
