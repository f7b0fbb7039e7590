/*
 * Shows the messages of one group-message batch as two lists, failed items and all others, and
 * moves items between the lists as status reports arrive. onCreate loads the batch for the
 * packet_id extra and splits it by subtype. onResume registers the shared handler and this
 * activity as the callback for onResult, and onPause removes them again. onResult only posts
 * results to the handler. The static and instance updaters change sendCount on ChatResendItem
 * objects, move them between the lists and post msgUpdateList. The resend button does not send
 * anything: it sets static fields on BroadcastChatActivity and closes the screen.
 */
package com.huawei.hotalk.ui.chat;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvitro.android.util.log.Logger;
import com.solnora.R;
import com.huawei.hotalk.handler.HandlerRegistry;
import com.huawei.hotalk.iflayer.base.RequestState;
import com.huawei.hotalk.iflayer.base.ResultCallback;
import com.huawei.hotalk.iflayer.message.MessageRequest;
import com.huawei.hotalk.iflayer.message.handler.SingleChatManager;
import com.huawei.hotalk.iflayer.sms.SmsTask;
import com.huawei.hotalk.iflayer.sms.broadcast.MessageSender;
import com.huawei.hotalk.logic.broadcast.BroadcastChatManager;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.logic.model.OutboxMessage;
import com.huawei.hotalk.ui.SolnoraActivity;
import com.huawei.hotalk.ui.chat.broadcastChat.BroadcastChatActivity;
import com.huawei.hotalk.ui.message.MessageRecord;

import java.util.ArrayList;
import java.util.Iterator;

/**消息重发**/
public class ChatMessageResendActivity extends SolnoraActivity
		implements View.OnClickListener, ResultCallback {
	private final String TAG = "ChatMessageResendActivity";

	/**
	 * These are the what codes posted to the ResendHandler. msgUpdateList is posted after list
	 * changes, and the other three carry data from onResult.
	 */
	final int msgUpdateList = 2012001;// 刷新列表显示
	final int msgSendFailed = 2012002;// 消息发送失败
	final int msgRefreshStatus = 2012003;// 刷新短信状态
	final int msgPacketStatus = 2012004;// 刷新该批消息成功状态

	private int messageType;
	private long msgDate;
	private int threadId;

	private Button successButton;// 成功列表按钮
	private Button failButton;// 失败列表按钮
	private Button resendButton;// 重新发送按钮
	private LinearLayout bottomLayout;// 底部重发布局
	private LinearLayout numberLayout;// 重发信息量布局

	TextView numberText;// 重发信息量显示文本框

	private ListView resendList;// 消息列表

	/**
	 * Batch id from the packet_id extra. A missing or empty id loads no messages, and onResult
	 * forwards a completion event only when its packet id equals this value.
	 */
	String packetId = null;// 分群消息特有：id

	private ArrayList records;

	ResendMessageAdapter adapter;
	private MessageRecord messageManager = new MessageRecord();
	private Context appContext4;

	/**
	 * Records which list the adapter shows. onClick acts only when a tap changes it, and edits to
	 * success-list items post a refresh only while it is true.
	 */
	boolean showingSuccess;// 是否正在显示成功列表

	ArrayList<ChatResendItem> messageFailList;// 用户显示失败列表

	/**
	 * Receives every loaded item whose subtype was not 5, so it also holds waiting items
	 * (sendCount 1), not only delivered ones. For this reason the visible count comes from
	 * countSuccess rather than size().
	 */
	ArrayList<ChatResendItem> messageSuccessList;// 用户显示成功列表

	Handler handler = new ResendHandler(this);

	/**
	 * 添加重发信息到列表，分类添加
	 * 
	 * @param messages
	 *            需要添加到列表的消息
	 */
	@SuppressWarnings("unchecked")
	private void addMessages(ArrayList messages) {
		if (messages == null || messages.size() <= 0) {
			return;
		}
		Iterator<MessageItem> iterator = messages.iterator();
		while (iterator.hasNext()) {
			MessageItem msg = iterator.next();
			if (msg != null) {
				// Subtype 5 sends an item to the fail list, any other value to the success list,
				// and null items are skipped. Example: subtypes 5, 1 and 3 give one failed entry
				// and two success-list entries.
				if (5 == msg.subtype) {
					messageFailList.add(toResendMessage(msg));
				} else {
					messageSuccessList.add(toResendMessage(msg));
				}
			}
		}
	}

	/**
	 * 更新网络消息的状态，只处理状态 2 和 4；失败列表中的消息移回成功列表
	 */
	static void updateSolnoraStatus(ChatMessageResendActivity activity,
			int messageId, int status) {
		// Items are matched on their status field, which toResendMessage fills from mediaType, and
		// the new value goes into sendCount. Any status other than 2 or 4, or a null list, is
		// ignored. The first match wins: a success-list hit posts a refresh only while that list
		// is on screen, while a fail-list hit moves the item to the success list and always posts
		// one.
		if (null == activity.messageSuccessList
				|| null == activity.messageFailList
				|| (4 != status && 2 != status)) {
			return;
		}
		int successSize = activity.messageSuccessList.size();
		for (int i = 0; i < successSize; i++) {
			if (messageId == activity.messageSuccessList.get(i).status) {
				Logger.debug(activity.TAG,
						"updateSolnoraStatus and messageSuccessList " + i);
				activity.messageSuccessList.get(i).sendCount = status;
				if (activity.showingSuccess) {
					activity.handler.sendEmptyMessage(activity.msgUpdateList);
				}
				return;
			}
		}
		int failSize = activity.messageFailList.size();
		for (int j = 0; j < failSize; j++) {
			if (messageId == activity.messageFailList.get(j).status) {
				Logger.debug(activity.TAG,
						"updateSolnoraStatus and messageFailList " + j);
				activity.messageFailList.get(j).sendCount = status;
				activity.messageSuccessList.add(activity.messageFailList.get(j));
				// The method returns right after this removal, so the loop never reads the shifted
				// indexes.
				activity.messageFailList.remove(j);
				activity.handler.sendEmptyMessage(activity.msgUpdateList);
				return;
			}
		}
	}

	/**
	 * 显示成功列表
	 */
	void showSuccessList() {
		// 设置按钮上字体颜色和背景
		successButton.setTextColor(getResources().getColor(
				R.color.red_button_text_select));
		failButton.setTextColor(getResources().getColor(
				R.color.red_button_text_unselect));
		successButton.setBackgroundResource(R.drawable.btn_goodfriend_on);
		failButton.setBackgroundResource(R.drawable.btn_kenengrenshi);
		// 不显示全部重发按钮
		bottomLayout.setVisibility(View.GONE);

		// 设置要显示列表
		String numberTxt = this.getString(R.string.chat_detail_success_number,
				new Object[] { countSuccess() });// 设置成功条数文本内容
		// The number shown comes from countSuccess, not the list size. For example, a success list
		// with sendCount values 1, 2 and 3 shows 2, because waiting items are not counted.
		numberText.setText(numberTxt);
		adapter.setItems(messageSuccessList);

	}

	/**
	 * 将成功列表中等待状态的网络消息置为状态 3
	 */
	static void markSolnoraWaitingAsSent(ChatMessageResendActivity activity) {
		// Only items with retryCount 0 (copied from direction) that are still at sendCount 1
		// change, to 3, which countSuccess counts. They stay in the success list, and a refresh is
		// posted even when nothing changed.
		if (null == activity.messageSuccessList
				|| null == activity.messageFailList) {
			return;
		}
		int size = activity.messageSuccessList.size();
		for (int i = 0; i < size; i++) {
			ChatResendItem msg = activity.messageSuccessList.get(i);
			if (msg.retryCount == 0 && 1 == msg.sendCount) {
				activity.messageSuccessList.get(i).sendCount = 3;
			}
		}
		activity.handler.sendEmptyMessage(activity.msgUpdateList);
	}

	/**
	 * 显示失败列表
	 */
	void showFailList() {
		// 设置按钮上字体颜色和背景
		successButton.setTextColor(getResources().getColor(
				R.color.red_button_text_unselect));
		failButton.setTextColor(getResources().getColor(
				R.color.red_button_text_select));
		successButton.setBackgroundResource(R.drawable.btn_goodfriend);
		failButton.setBackgroundResource(R.drawable.btn_kenengrenshi_on);
		// The resend bar is made visible only when there are failures. It is never hidden here, so
		// otherwise it keeps the visibility left by onCreate or showSuccessList.
		if (messageFailList != null && messageFailList.size() > 0) {
			bottomLayout.setVisibility(View.VISIBLE);
		}

		if (messageFailList != null) {
			// 设置失败条数文本内容
			String failNumberTxt = this.getString(
					R.string.chat_detail_fail_number,
					new Object[] { messageFailList.size() });
			numberText.setText(failNumberTxt);
			adapter.setItems(messageFailList);
		}

	}

	/**
	 * 将成功列表中所有网络消息置为失败并移到失败列表
	 */
	static void setAllSolnoraToFailed(ChatMessageResendActivity activity) {
		// Every success-list item with retryCount 0 is set to 5 and moved, whatever its current
		// sendCount, so already delivered items move too. Items with any other retryCount stay
		// where they are.
		if (null == activity.messageSuccessList
				|| null == activity.messageFailList) {
			return;
		}
		Logger.debug(activity.TAG, "setAllSolnoraToFailed~~");
		Iterator<ChatResendItem> iterator = activity.messageSuccessList.iterator();
		while (iterator.hasNext()) {
			ChatResendItem msg = iterator.next();
			if (msg.retryCount == 0) {
				Logger.debug(activity.TAG, "messageFailList add " + msg.status);
				msg.sendCount = 5;
				activity.messageFailList.add(msg);//加到失败列表
				// Removing through the iterator keeps the iteration valid; removing from the list
				// itself inside this loop would throw ConcurrentModificationException.
				iterator.remove();//成功列表移除
			}
		}
		Logger.debug(activity.TAG, "messageSuccessList.size() "
				+ activity.messageSuccessList.size() + "messageFailList()"
				+ activity.messageFailList.size());
		activity.handler.sendEmptyMessage(activity.msgUpdateList);
	}

	/**
	 * 数组内成功短信次数
	 * 
	 * @return 成功条数
	 */
	final int countSuccess() {
		ArrayList<MessageItem> list = new ArrayList<MessageItem>();
		int count = 0;
		// Counting stops at the first null entry, and items after it are not counted. Only
		// sendCount 2, 3 and 4 are counted, so waiting (1) and failed (5) values are left out.
		for (ChatResendItem msg : messageSuccessList) {
			if (msg == null) {
				return count;
			}
			if (3 == msg.sendCount || 2 == msg.sendCount
					|| 4 == msg.sendCount) {
				count++;
			}
		}
		return count;
	}

	/**
	 * 将成功列表中等待状态的短信置为失败并移到失败列表
	 */
	static void moveSmsWaitingToFailed(ChatMessageResendActivity activity) {
		if (null == activity.messageSuccessList
				|| null == activity.messageFailList) {
			return;
		}
		Iterator<ChatResendItem> iterator = activity.messageSuccessList.iterator();
		while (iterator.hasNext()) {
			ChatResendItem msg = iterator.next();
			// Same move as setAllSolnoraToFailed, but only for retryCount 1 items still waiting
			// (sendCount 1).
			if (1 == msg.retryCount && 1 == msg.sendCount) {
				Logger.debug(activity.TAG, "messageFailList add " + msg.status);
				msg.sendCount = 5;
				activity.messageFailList.add(msg);//加到失败列表
				iterator.remove();//成功列表移除
			}
		}
		Logger.debug(activity.TAG, "messageSuccessList.size() "
				+ activity.messageSuccessList.size() + "messageFailList()"
				+ activity.messageFailList.size());
		activity.handler.sendEmptyMessage(activity.msgUpdateList);
	}

	/**
	 * 将数组内所有等待状态短信置为失败短信
	 */
	final public void markWaitingAsFailed() {
		// Selects the same items as moveSmsWaitingToFailed, but as an instance method that also
		// skips null entries.
		if (null == messageSuccessList || null == messageFailList) {
			return;
		}

		Logger.debug(TAG, "setAllSmsWaittingToFailed~~");
		Iterator<ChatResendItem> iterator =messageSuccessList.iterator() ;
		while (iterator.hasNext()) {
			ChatResendItem msg= iterator.next();
			if (null == msg) {
				continue;
			}
			if (1==msg.sendCount && 1 == msg.retryCount) {
				Logger.debug(TAG, "messageFailList add "+msg.status);
				msg.sendCount=5;
				messageFailList.add(msg);//加到失败列表
				iterator.remove();//成功列表移除
				
			}
		}
		Logger.debug(TAG, "messageSuccessList.size() "+messageSuccessList.size()	+"messageFailList()"+messageFailList.size());
			handler.sendEmptyMessage(msgUpdateList);
	}

	/**
	 * Searches the success list first, then the fail list, matching messageId against each item's
	 * status field. In the success list, a changed value other than 5 is stored and refreshed only
	 * while that list is shown, while 5 moves the item to the fail list. An unchanged value does
	 * not return, so the search goes on through later items and the fail list. A fail-list match
	 * moves back to the success list only for values other than 5. Example: item 7 in the success
	 * list updated with 5 ends up in the fail list with sendCount 5.
	 */
	public final void updateMessageStatus(int messageId, int status) {
		if (null == messageSuccessList || null == messageFailList) {
			return;
		}
		for (int i = 0; i < messageSuccessList.size(); i++) {
			if (messageId == messageSuccessList.get(i).status) {
				Logger.debug(TAG, "messageSuccessList "+i);
				if (status != messageSuccessList.get(i).sendCount) {
					messageSuccessList.get(i).sendCount = status;
					if (status != 5) {// 设置为非失败
						if (showingSuccess) {
							handler.sendEmptyMessage(msgUpdateList);
						}
					} else {// 设置为失败的话
						if (status == 5) {
							// 将消息从成功列表删除，添加到失败列表，然后更新列表
							messageSuccessList.get(i).sendCount = status;
							messageFailList.add(messageSuccessList.get(i));
							messageSuccessList.remove(i);
							handler.sendEmptyMessage(msgUpdateList);
						}
					}
					return;
				}
			}
		}

		for (int j = 0; j < messageFailList.size(); j++) {
			if (messageId == messageFailList.get(j).status) {
				Logger.debug(TAG, "messageFailList "+j);
				// 将失败列表中该消息设置为成功状态
				if (status != 5) {
					messageFailList.get(j).sendCount = status;
					// 将消息从失败列表删除，添加到成功列表，然后更新列表
					messageSuccessList.add(messageFailList.get(j));
					messageFailList.remove(j);
					handler.sendEmptyMessage(msgUpdateList);
					return;
				}
			}
		}

	}

	@Override
	public final void onResult(int resultCode, RequestState requestState) {
		// Nothing is changed here directly: each case builds a Message and posts it to handler.
		// The branch depends on the request's runtime class and its getState value, and result
		// codes that are not listed are dropped.
		Logger.debug(TAG, "receive handleEvent`````````````````````");
		if (requestState == null) {
			return;
		}

		int requestType = requestState.getState();

		if (requestState instanceof MessageRequest) {// 会话单聊
			MessageRequest messageRequest = (MessageRequest) requestState;
			switch (requestType) {

			case 1:// 文本消息发送结果
				Logger.debug(
						TAG,
						"receive a message from IfSingleChatImpl and rsp_event = SingleChatRsp.SENDMSG_RES");
				MessageRequest response = (MessageRequest) requestState;
				switch (resultCode) {
				case -24:
				case -23:
				case -22:
				case -21:
				case -20:
				case -1:
					// For these failure codes, the value posted as msgSendFailed is read from the
					// request's getFilePath.
					String messageId = response.getFilePath();
					handler.sendMessage(handler.obtainMessage(
							msgSendFailed,
							messageId));
					break;
				}
				break;

			case 5:// 文件、多媒体上传结果
				Logger.debug(
						TAG,
						"receive a message from IfSingleChatImpl and rsp_event = SingleChatRsp.UPLOADFILE_RES");
				MessageRequest response2 = (MessageRequest) requestState;
				switch (resultCode) {
				case -1:
					Logger.debug(TAG, "back  fail.");
					handler.sendMessage(handler.obtainMessage(
							123,
							response2.getMessage()));
					break;
				}
				break;

			case 8:// 文本消息发送上报
				Logger.debug(
						TAG,
						"receive a message from IfSingleChatImpl and rsp_event = SingleChatRsp.SENT_REPORT_MSG");
				Message sendReportMsg = new Message();
				// Report events carry the message's origin as obj. Delivery and read reports also
				// put mediaType in arg1, the same field that toResendMessage uses as an item's
				// status.
				sendReportMsg.obj = messageRequest.getMessage().origin;
				sendReportMsg.what = 124;
				handler.sendMessage(sendReportMsg);
				break;

			case 9:// 文本消息投递上报
				Logger.debug(
						TAG,
						"receive a message from IfSingleChatImpl and rsp_event = SingleChatRsp.DELIVERED_REPORT_MSG");
				Message deviveredMessage = new Message();
				MessageItem deviveredMsg = messageRequest.getMessage();
				deviveredMessage.obj = deviveredMsg.origin;
				deviveredMessage.arg1 = deviveredMsg.mediaType;
				deviveredMessage.what = 102;
				handler.sendMessage(deviveredMessage);
				break;

			case 10:// 文本消息已读上报
				Logger.debug(
						TAG,
						"receive a message from IfSingleChatImpl and rsp_event = SingleChatRsp.DISPLAYED_REPORT_MSG");
				Message exposureMessage = new Message();
				MessageItem exposureMsg = messageRequest.getMessage();
				exposureMessage.obj = exposureMsg.origin;
				exposureMessage.arg1 = exposureMsg.mediaType;
				exposureMessage.what = 103;
				handler.sendMessage(exposureMessage);
				break;
			}

		} else if (requestState instanceof SmsTask) { // 短信
			SmsTask request = (SmsTask) requestState;
			switch (request.getState()) {
			case 0:// 短信发送消息结果
				if (resultCode == -1) {

					Message message = new Message();
					message.what = 12345;
					// The recipient MessageItem is preferred and the outbox message is used only
					// when the recipient is null. If both are null, the message is posted with a
					// null obj.
					MessageItem sendMsg = request.getRecipient();
					OutboxMessage outboxMsg = request.getMessage();
					if (sendMsg != null) {
						message.obj = sendMsg;
					} else if (outboxMsg != null) {
						message.obj = outboxMsg;
					}
					handler.sendMessage(message);

				}

				break;
			case 4:// 短信消息结果
				Logger.debug(
						TAG,
						"receive a message from MessageResponse and rsp_event = MessageResponse.REFRESH_SMS_STATUS_EVENT");
				if (resultCode == 0) {
					// The broadcast SMS id is autoboxed to an Integer and posted as the obj of
					// msgRefreshStatus.
					int status = request.getBroadcastSmsId();
					handler.sendMessage(handler.obtainMessage(
							msgRefreshStatus, status));
				}
				break;
			case 3:// 短信全部完成事件
				if (resultCode == 0) {
					String packid = request.getPacketId();
					// Completion events for other batches are ignored, and a null packetId never
					// matches.
					if (packetId != null && packetId.equals(packid)) {
						handler.sendMessage(handler.obtainMessage(
								msgPacketStatus, packetId));
					}

				}
				break;

			}
		}

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// 显示成功列表
		case R.id.resend_btn_success: {
			// Tapping the tab that is already shown does nothing.
			if (!showingSuccess) {
				showSuccessList();
				showingSuccess = true;
			}
			break;
		}
		// 显示失败列表
		case R.id.resend_btn_fail: {
			if (showingSuccess) {
				showFailList();
				showingSuccess = false;
			}
			break;
		}
		// 全部重发
		case R.id.resend_btn_resend: {
			// 重发所有要重发的信息
			if (messageFailList != null) {
				// Nothing is resent from this screen: the static fields on BroadcastChatActivity
				// are set and the activity finishes. If the fail list is null, only finish runs.
				BroadcastChatActivity.pendingSendNotice = true;// 设置重发状态为true
				BroadcastChatActivity.pendingBroadcastId = packetId;
			}
			finish();
			break;
		}

		}

	}

	private ChatResendItem toResendMessage(MessageItem msg) {
		// Copies MessageItem fields into ChatResendItem under different names. mediaType becomes
		// status, the id the updaters match on. subtype becomes sendCount, the state, where 5
		// places the item in the fail list. direction becomes retryCount, and its value of 0 or 1
		// decides which updaters touch the item.
		ChatResendItem item = new ChatResendItem(this);
		item.status = msg.mediaType;
		item.type = msg.channel;
		item.filePath = msg.owner;
		item.sendCount = msg.subtype;
		item.fileSize = msg.dateMillis;
		item.retryCount = msg.direction;

		return item;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.chat_resend_message);
		Bundle bundle = getIntent().getExtras();// 从上一个窗口获得消息的数据
		// Without extras the method returns before the lists, views and adapter are created, so
		// they stay null. The updaters' null checks then make them return early.
		if (null == bundle) {
			return;
		}
		if (bundle.containsKey("packet_id")) {
			packetId = bundle
					.getString("packet_id");// 批次id
		}
		if (bundle.containsKey("message_type")) {
			messageType = bundle.getInt("message_type");// 短信、彩信类型
		}
		if (bundle.containsKey("message_type")) {
			messageType = bundle.getInt("message_type");// 短信、彩信类型
		}
		if (bundle.containsKey("thread_id")) {
			threadId = bundle.getInt("thread_id");
		}
		if (bundle.containsKey("msgDate")) {
			msgDate = bundle.getLong("msgDate");
		}
		appContext4 = getApplicationContext();
		messageFailList = new ArrayList<ChatResendItem>();
		messageSuccessList = new ArrayList<ChatResendItem>();

		// A missing or empty packet id leaves both lists empty, so the success view opens with a
		// count of 0.
		if (packetId != null && !"".equals(packetId)) {// 群消息重发
			records = BroadcastChatManager.getInstance(appContext4)
					.getMessageList(packetId);
			if (records != null && records.size() > 0) {
				addMessages(records);// 填充消息列表
			}
		}

		Logger.debug(TAG, "set data !!!");
		// 判空
		if (messageFailList == null || messageSuccessList == null) {
			Logger.debug(TAG, "get message list fail and return");
			return;
		}

		successButton = (Button) findViewById(R.id.resend_btn_success);// 成功按钮
		failButton = (Button) findViewById(R.id.resend_btn_fail);// 失败按钮
		resendButton = (Button) findViewById(R.id.resend_btn_resend);// 全部重发按钮
		bottomLayout = (LinearLayout) findViewById(R.id.resend_bottom_btn);// 批量重发按钮布局
		resendList = (ListView) findViewById(R.id.resend_list);// 群消息发送列表
		numberLayout = (LinearLayout) findViewById(R.id.resend_number_layout);// 已发布局容器
		numberText = (TextView) findViewById(R.id.resend_number_txt);// 已发条数

		// 设置按钮监听器
		successButton.setOnClickListener(this);
		failButton.setOnClickListener(this);
		resendButton.setOnClickListener(this);

		bottomLayout.setVisibility(View.VISIBLE);

		// 填充列表
		if (null == adapter) {
			adapter = new ResendMessageAdapter(this);
		}
		if (null != resendList) {
			resendList.setAdapter(adapter);
		}

		// 如果失败列表数目为0，显示成功列表
		if (messageFailList != null && messageFailList.size() <= 0) {
			showSuccessList();
			showingSuccess = true;
		} else {
			int failInt = 0;
			if (messageSuccessList != null) {
				failInt = messageSuccessList.size();
			}
			showFailList();
			showingSuccess = false;
		}
	}

	@Override
	protected void onPause() {
		// Undoes each registration made in onResume, so the handler and onResult receive no events
		// while the screen is paused.
		HandlerRegistry.unregister(HandlerRegistry.slot24);
		// 注销消息处理器
		HandlerRegistry.unregister(HandlerRegistry.slot21);
		HandlerRegistry.unregister(2);
		SingleChatManager.getInstance().removeRequest(this);
		MessageSender.getInstance().cancelRequest(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		// The same handler is placed in three registry slots, and this activity is registered with
		// SingleChatManager and MessageSender so that it receives onResult. onPause removes all of
		// them.
		HandlerRegistry.register(HandlerRegistry.slot24,
				handler);
		// 注册消息处理器
		HandlerRegistry.register(HandlerRegistry.slot21,
				handler);

		HandlerRegistry.register(2,
				handler);
		SingleChatManager.getInstance().sendRequest(this);
		MessageSender.getInstance().sendRequest(this);
		super.onResume();
	}

}
