package com.huawei.hotalk.ui.chat.singleChat;

import android.app.Instrumentation;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import com.lorvitro.android.core.ExtraJson;
import com.lorvitro.android.core.NetException;
import com.lorvitro.android.base.log.Logger;
import com.huawei.hotalk.common.AppGlobals;
import com.huawei.hotalk.common.AppPaths;
import com.huawei.hotalk.handler.HandlerRegistry;
import com.huawei.hotalk.iflayer.base.ResultCallback;
import com.huawei.hotalk.iflayer.contact.ContactManagerImpl;
import com.huawei.hotalk.iflayer.message.handler.SingleChatManager;
import com.huawei.hotalk.iflayer.sms.broadcast.MessageSender;
import com.huawei.hotalk.logic.avatar.AvatarCache;
import com.huawei.hotalk.logic.avatar.AvatarListener;
import com.huawei.hotalk.logic.chat.VoicePlayer;
import com.huawei.hotalk.logic.chat2.ChatListManager;
import com.huawei.hotalk.logic.contact.ContactListener;
import com.huawei.hotalk.logic.contact.LocalContactManager;
import com.huawei.hotalk.logic.pinyin.ContactInfoManager;
import com.huawei.hotalk.logic.broadcast.ChatManager;
import com.huawei.hotalk.logic.mms.MmsManager;
import com.huawei.hotalk.logic.model.AttachmentRef;
import com.huawei.hotalk.logic.model.ContactItem;
import com.huawei.hotalk.logic.model.ContactRecord;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.logic.model.ProfileInfo;
import com.huawei.hotalk.logic.notification.RemindMessageManager;
import com.huawei.hotalk.logic.sms.SmsStore;
import com.huawei.hotalk.ui.chat.ChatCommonActivity;
import com.huawei.hotalk.ui.chat.groupChat.GroupChatActivity;
import com.huawei.hotalk.ui.homepage.Launcher;
import com.huawei.hotalk.ui.homepage.card.ContactCardActivity;
import com.huawei.hotalk.ui.message.MessageRecord;
import com.huawei.hotalk.ui.alertdialog.SolnoraDialogBuilder;
import com.huawei.hotalk.util.CommonUtil;
import com.huawei.hotalk.util.MediaUtil;
import com.huawei.hotalk.util.MsgFormulaHelper;
import com.welvelix.com.solnora.packet.probePresenceState;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Chat screen for one contact, addressed by solnoraId or, without one, by phoneNumber. Every
 * handler and request registered in onResume is removed again in onPause, so only the resumed
 * instance receives chat updates.
 */
public class SingleChatActivity extends ChatCommonActivity implements
		View.OnClickListener, View.OnTouchListener, ResultCallback,
		AvatarListener,
		ContactListener {
	String solnoraId;
	private MsgFormulaHelper formulaHelper;
	private SensorManager sensorManager;
	private long lastMenuClickTime;
	private long lastToolbarClickTime;
	PopupWindow popupWindow;
	private long lastVoiceTime;
	private Sensor proximitySensor;
	private SensorEventListener proximityListener;
	public SoftReference adapterRef;
	private boolean fromLauncher;
	private boolean fromNotification;
	boolean deleteMode;
	MessageHolder chatHelper;
	ContactItem chatSession;
	ContactRecord contact;
	private TelephonyManager telephonyManager;
	HashMap selectedItems;
	String phoneNumber;
	private HashMap attachmentMap;
	boolean recordingVoice;
	boolean paused;
	boolean needsRefresh;
	ArrayList messageList;
	MessageItem lastReceivedMsg;
	MessageItem lastItem;
	MessageItem currentMessage2;
	MessageRecord messageList2;
	HashMap loadedItems;
	String lastSearchKey;
	probePresenceState presenceState;
	private boolean awaitingActivityResult;
	Instrumentation instrumentation;
	boolean resumedOnce;
	boolean hasLocalGuide;
	MessageItem pendingMessage;
	boolean hintVisible;
	private final int messageLimit;
	private int sendMode;
	private int menuTitleRes;
	private int menuIconRes;
	public Handler handler2;
	private AttachmentRef mmsDraft;
	private boolean pendingSmsSend;

	/**
	 * The menu is cleared first because onPrepareOptionsMenu calls this every time the menu opens;
	 * the item ids 1 to 6 must match the cases in onOptionsItemSelected.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.clear();
		// The send-mode item appears only when the SMS view is hidden and either saveToDatabase is
		// set or the contact has changed; sendMode 0 picks a manual title, any other value the
		// auto title.
		if (!isSmsViewShown() && (saveToDatabase || (contact != null && contact.changed))) {
			if (sendMode == 0) {
				if (saveToDatabase)
					menuTitleRes = com.solnora.R.string.chat_fomular_sms_manual;
				else
					menuTitleRes = com.solnora.R.string.chat_fomular_solnora_manual;
			} else
				menuTitleRes = com.solnora.R.string.chat_fomular_auto;

			menu.add(0, 1, 0, menuTitleRes).setIcon(menuIconRes);
		}

		menu.add(0, 2, 1, getString(com.solnora.R.string.chat_vcard_call)).setIcon(com.solnora.R.drawable.icon_call_menu);
		menu.add(0, 3, 2, getString(com.solnora.R.string.chat_search_card)).setIcon(com.solnora.R.drawable.icon_contacts_search_menu);
		// The add-to-contact item is left out when hasLocalGuide is set.
		if (!hasLocalGuide) {
			menu.add(0, 4, 3, getString(com.solnora.R.string.chat_menu_addtocontact)).setIcon(com.solnora.R.drawable.icon_invited_2_menu);
		}
		menu.add(0, 5, 4, getString(com.solnora.R.string.chat_menu_delete_msg)).setIcon(com.solnora.R.drawable.icon_empty_menu);
		menu.add(0, 6, 5, getString(com.solnora.R.string.chat_clear_content)).setIcon(com.solnora.R.drawable.icon_empty_menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		// A break from this labeled block skips both the draft save and the stale MMS draft check
		// below, but the reference cleanup after the block still runs.
		saveDraft:
		{
			// Unsent text or attachment is kept as a draft of this conversation
			if (!TextUtils.isEmpty(chatBodyInput.getText().toString()) && !"".equals(chatBodyInput.getText().toString().trim()) || isSmsViewShown())
			{
				if (!TextUtils.isEmpty(solnoraId))
				{
					MessageItem messageitem;
					if (!isSmsViewShown())
					{
						messageitem = new MessageItem(3, 8, 1, chatBodyInput.getText().toString(), System.currentTimeMillis(), solnoraId, null, null, null);
					} else
					{
						if (pendingMessage == null)
						{
							Logger.log("SingleChatActivity", "error: hasImageOrText() but mmsItem is null");
							break saveDraft;
						}
						messageitem = pendingMessage;
						// The pending attachment message itself is changed to the draft state and
						// type, not a copy.
						messageitem.state = 3;
						messageitem.msgType = 8;
					}
					ChatManager.getInstance(appContext).addMessage(messageitem);
					// The JSON is kept on the chat entry so the draft can be restored; for
					// protocol other than 1 it maps text to draft_mattachurl, peer to
					// draft_mattachthumurl and target to draft_cid.
					ExtraJson extrajson = new ExtraJson();
					try
					{
						extrajson.put("draft_type", messageitem.protocol);
						extrajson.put("draft_text", chatBodyInput.getText().toString());
						if (imageAndTextLayout != null)
						{
							TextView textview = (TextView) imageAndTextLayout.findViewById(com.solnora.R.id.text_tt);
							String s = textview.getText().toString();
							if (!TextUtils.isEmpty(s))
							{
								extrajson.put("draft_mattachtext", s);
							}
						}
						if (1 != messageitem.protocol)
						{
							if (!TextUtils.isEmpty(messageitem.text))
							{
								extrajson.put("draft_mattachurl", messageitem.text);
							}
							if (!TextUtils.isEmpty(messageitem.peer))
							{
								extrajson.put("draft_mattachthumurl", messageitem.peer);
							}
							if (!TextUtils.isEmpty(messageitem.target))
							{
								extrajson.put("draft_cid", messageitem.target);
							}
						}
					}
					catch (NetException netexception)
					{
						netexception.printStackTrace();
					}
					// An existing chat entry is updated in place with its unread count reset to 0;
					// otherwise a new entry is named from the contact profile, falling back to
					// solnoraId.
					ContactItem contactitem = ChatListManager.getInstance(appContext).getChatByAddress(solnoraId);
					if (contactitem != null)
					{
						contactitem.draftFlag = 1;
						contactitem.draftJson = extrajson.toString();
						contactitem.content = messageitem.text;
						// dateText holds the epoch milliseconds as a decimal string, e.g. 12345
						// becomes "12345".
						contactitem.dateText = (new StringBuilder(String.valueOf(messageitem.dateMillis))).toString();
						contactitem.msgState = 3;
						contactitem.protocol = messageitem.protocol;
						contactitem.unreadCount = 0;
						ChatListManager.getInstance(appContext).updateChat(contactitem);
						HandlerRegistry.sendEmpty(5, 8801);
					} else
					{
						contactitem = new ContactItem();
						contactitem.draftFlag = 1;
						contactitem.draftJson = extrajson.toString();
						contactitem.address = solnoraId;
						ProfileInfo profileinfo = ContactInfoManager.getInstance(appContext).getContactByPhone(solnoraId);
						String s1 = solnoraId;
						if (profileinfo != null && !TextUtils.isEmpty(profileinfo.name))
						{
							s1 = profileinfo.name;
						}
						contactitem.displayName = CommonUtil.getDisplayName(s1, solnoraId);
						contactitem.protocol = messageitem.protocol;
						contactitem.msgState = 3;
						contactitem.content = messageitem.text;
						contactitem.dateText = (new StringBuilder(String.valueOf(messageitem.dateMillis))).toString();
						ChatListManager.getInstance(appContext).addChat(contactitem);
					}
				} else if (!TextUtils.isEmpty(phoneNumber))
				{
					if (!isSmsViewShown())
					{
						// The SMS draft is attached to the existing thread only when its threadId
						// is positive; otherwise a null thread id is passed.
						ContactItem contactitem2 = ChatListManager.getInstance(appContext).findChatByMembers(new String[] {
							phoneNumber
						});
						String s2 = null;
						if (contactitem2 != null)
						{
							int i = contactitem2.threadId;
							s2 = null;
							if (i > 0)
							{
								s2 = (new StringBuilder(String.valueOf(contactitem2.threadId))).toString();
							}
						}
						SmsStore.getInstance(appContext);
						SmsStore.saveMessage(s2, phoneNumber, chatBodyInput.getText().toString(), 3, System.currentTimeMillis());
					} else
					{
						if (pendingMessage == null || TextUtils.isEmpty(phoneNumber))
						{
							break saveDraft;
						}
						// The typed text is copied onto the pending message before conversion so
						// the outgoing attachment carries it.
						pendingMessage.bodyText = chatBodyInput.getText().toString();
						AttachmentRef attachmentref = pendingMessage.toOutgoing();
						MediaUtil.sendMmsAttachment(appContext, attachmentref, phoneNumber);
					}
				} else
				{
					Logger.log("SingleChatActivity", "solnoraId\u548cphone\u90fd\u4e0d\u5b58\u5728\uff0c\u4fdd\u5b58\u8349\u7a3f\u5931\u8d25");
				}
				// The toast is shown for every branch that reaches this point, including the one
				// that only logs.
				Toast.makeText(this, com.solnora.R.string.draftsaved, 0).show();
			}
			// A stored MMS draft that no longer matches the current attachment is removed
			if (mmsDraft != null && (pendingMessage == null || !isSmsViewShown() && !pendingSmsSend || TextUtils.isEmpty(pendingMessage.toOutgoing().path) || !pendingMessage.toOutgoing().path.equals(mmsDraft.path)))
			{
				MmsManager.init(appContext);
				MmsManager.deleteDraft(mmsDraft.id);
			}
		}
		if (formulaHelper != null)
		{
			formulaHelper.destroy();
			formulaHelper = null;
		}
		if (adapterRef != null) {
			adapterRef.clear();
			adapterRef = null;
		}
		// Listeners are removed so the shared caches stop calling back into this destroyed
		// activity.
		LocalContactManager.getInstance((Context) this).removeListener(this);
		AvatarCache.getInstance(getApplicationContext()).removeListener(this);
		if (presenceState != null)
		{
			presenceState = null;
		}
		telephonyManager = null;
		lastReceivedMsg = null;
		lastItem = null;
		messageList2 = null;
		currentMessage2 = null;
		if (attachmentMap != null)
		{
			attachmentMap.clear();
			attachmentMap = null;
		}
		if (messageList != null)
		{
			messageList.clear();
			messageList = null;
		}
		if (loadedItems != null)
		{
			loadedItems.clear();
			loadedItems = null;
		}
		if (loadedItems != null)
		{
			loadedItems.clear();
			loadedItems = null;
		}
		ContactManagerImpl.getInstance().enqueue(this);
		instrumentation = null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// The proximity listener is released while paused; it is registered again in onResume.
		if (sensorManager != null && proximitySensor != null && proximityListener != null)
		{
			sensorManager.unregisterListener(proximityListener, proximitySensor);
		}
		if (AppGlobals.mediaPlayer != null && AppGlobals.mediaPlayer.isPlaying())
		{
			VoicePlayer.getInstance(getApplicationContext()).stop();
		}
		AppGlobals.currentChatId = "";
		recordingVoice = false;
		paused = true;
		// An open popup is dismissed so it does not outlive the paused window.
		if (popupWindow != null && popupWindow.isShowing())
		{
			popupWindow.dismiss();
		}
		// These three ids must stay in step with the registrations in onResume.
		HandlerRegistry.unregister(HandlerRegistry.MSG_CHAT);
		HandlerRegistry.unregister(2);
		HandlerRegistry.unregister(12);
		SingleChatManager.getInstance().removeRequest(this);
		MessageSender.getInstance().cancelRequest(this);
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Rebuilding here keeps the send-mode title in step with sendMode; in delete mode the menu
		// is empty.
		if (!deleteMode)
		{
			onCreateOptionsMenu(menu);
			if (hintVisible)
			{
				hintVisible = false;
			}
		} else
		{
			menu.clear();
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		Logger.log("SingleChatActivity", "onResume.");
		// The sensor objects are created only when one is missing; on a device without a proximity
		// sensor proximitySensor stays null, so registration is skipped and the lookup repeats on
		// every resume.
		if (sensorManager == null || proximitySensor == null || proximityListener == null)
		{
			sensorManager = (SensorManager) getSystemService("sensor");
			proximitySensor = sensorManager.getDefaultSensor(8);
			proximityListener = new ProximitySensor(this);
		}
		if (sensorManager != null && proximitySensor != null && proximityListener != null)
		{
			sensorManager.registerListener(proximityListener, proximitySensor, 3);
		}
		// While the keyguard restricts input, text input is switched off; the second argument
		// keeps the function panel state as it was.
		if (((KeyguardManager) getSystemService("keyguard")).inKeyguardRestrictedInputMode())
		{
			if (chooseFunctionView != null && chooseFunctionView.getVisibility() == 0)
			{
				setInputState(false, true);
			} else
			{
				setInputState(false, false);
			}
		}
		HandlerRegistry.register(HandlerRegistry.MSG_CHAT, handler2);
		HandlerRegistry.register(2, handler2);
		HandlerRegistry.register(12, handler2);
		SingleChatManager.getInstance().sendRequest(this);
		MessageSender.getInstance().sendRequest(this);
		// A group chat that is still current is finished so only one chat screen is tracked in
		// AppGlobals.
		if (AppGlobals.currentActivity != null && (AppGlobals.currentActivity instanceof GroupChatActivity))
		{
			AppGlobals.currentActivity.finish();
		}
		AppGlobals.chatState = 1;
		// String.valueOf turns a null solnoraId into the text "null", not into null.
		AppGlobals.currentChatId = (new StringBuilder(String.valueOf(solnoraId))).toString();
		AppGlobals.currentActivity = this;
		stopVoicePlayback();
		RemindMessageManager remindmessagemanager = RemindMessageManager.getInstance(getApplicationContext());
		if (RemindMessageManager.singleMessages != null && RemindMessageManager.singleMessages.size() > 0)
		{
			remindmessagemanager.cancelMessages(0, solnoraId, 0, true);
		}
		if (chatSession != null && chatSession.threadId > 0 && chatSession.groups != null && chatSession.groups.size() > 0)
		{
			String s = (String) chatSession.groups.get(0);
			if (s != null && s.trim().length() > 0)
			{
				remindmessagemanager.cancelMessages(0, s, 1, true);
			}
		}
		// Message 117 is sent only on resumes after the first one.
		if (resumedOnce)
		{
			handler2.sendEmptyMessage(117);
		}
		resumedOnce = true;
		awaitingActivityResult = false;
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (needsRefresh)
		{
			dispatchSetting(191231);
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionevent) {
		boolean flag = false;
		int i = view.getId();
		int action = motionevent.getAction();
		if (i == com.solnora.R.id.speakAndTextChat) {
			switch (action) {
				case MotionEvent.ACTION_DOWN:
					if (CommonUtil.isExternalStorageMounted()) {
						lastToolbarClickTime = System.currentTimeMillis();
						// Ignore presses that follow the previous one within a second
						if (lastToolbarClickTime - lastMenuClickTime >= 1000 && System.currentTimeMillis() - lastVoiceTime >= 1000) {
							lastVoiceTime = System.currentTimeMillis();
							if (AppGlobals.mediaPlayer != null && AppGlobals.mediaPlayer.isPlaying())
							{
								VoicePlayer.getInstance(this).stop();
							}
							speakAndTextLayout.setBackgroundDrawable(getResources().getDrawable(com.solnora.R.drawable.button_voice_on));
							CommonUtil.createDirectory(AppPaths.voiceDir);
							paused = false;
							recordingVoice = true;
							// lastSearchKey is reset at press time; if it is still null on
							// release, the too-short hint below is shown.
							lastSearchKey = null;
							Thread thread = new VoiceRecordThread(this);
							thread.start();
							break;
						}
						return flag;
					}
					Toast.makeText(this, com.solnora.R.string.chat_vol_nosdcard, 0).show();
					break;
				case MotionEvent.ACTION_UP:
					if (CommonUtil.isExternalStorageMounted()) {
						speakAndTextLayout.setBackgroundDrawable(getResources().getDrawable(com.solnora.R.drawable.button_voice));
						speakAndTextLayout.setVisibility(View.VISIBLE);
						chatBodyInput.setVisibility(View.GONE);
						enterSendButton.setVisibility(View.VISIBLE);
						// Clearing isFirstLoad limits the too-short hint to a single time.
						if (lastSearchKey == null && isFirstLoad) {
							isFirstLoad = false;
							delayedInit();
							Toast.makeText(AppGlobals.currentActivity, "触摸时间过短", Toast.LENGTH_SHORT).show();
						}
						recordingVoice = false;
					}
					break;
				default:
					break;
			}
			flag = true;
		} else if (i == com.solnora.R.id.chat_body) {
			switch (action) {
				case MotionEvent.ACTION_UP:
					setInputState(true, false);
					break;
				default:
					break;
			}
		}
		return flag;
	}

	@Override
	public boolean onKeyDown(int i, KeyEvent keyevent) {
		boolean flag = true;
		// Back in delete mode only leaves delete mode: the layouts are restored, the selection is
		// cleared and the counter is reset to 0.
		if (deleteMode && i == KeyEvent.KEYCODE_BACK)
		{
			bottomMenuLayout.setVisibility(View.VISIBLE);
			topLayout.setVisibility(View.VISIBLE);
			deleteMsgBottomLayout.setVisibility(View.GONE);
			deleteMode = false;
			chatListView.setDividerHeight(0);
			selectedItems.clear();
			deleteMsgChooseNumber.setText("0");
			deleteMsgChooseNumber.setTextColor(getResources().getColor(com.solnora.R.color.delete_statr_color));
			// The adapter sits behind a SoftReference, so it is ensured before get() is used.
			ensureAdapter();
			((ChatMessageAdapter) adapterRef.get()).notifyDataSetChanged();
		} else
		if (keyevent.getAction() == KeyEvent.ACTION_DOWN && keyevent.getKeyCode() == KeyEvent.KEYCODE_BACK)
		{
			AvatarCache.getInstance(getApplicationContext()).removeListener(this);
			// With the function panel open, back only closes it; otherwise the activity is left
			// and the current chat globals are cleared.
			if (chooseFunctionView == null || chooseFunctionView.getVisibility() != View.VISIBLE)
			{
				stopVoicePlayback();
				AppGlobals.chatState = 0;
				AppGlobals.currentChatId = null;
				if (AppGlobals.messageVector == null || AppGlobals.messageVector.size() == 0)
				{
					// With no queued messages, a chat opened from the launcher or a notification
					// returns to the Launcher instead of simply finishing.
					if (this.fromLauncher || this.fromNotification)
					{
						launchActivity(Launcher.class, null, false, 0, true);
					} else
					{
						finish();
					}
				} else
				{
					super.onKeyDown(i, keyevent);
				}
			} else
			{
				chooseFunctionView.setVisibility(View.GONE);
				inputMethodButton.setVisibility(View.GONE);
				inputMethodButton.setOnClickListener(null);
				menuButton.setVisibility(View.VISIBLE);
				menuButton.setOnClickListener(this);
				switchInputMode(false);
				selectButtonLayout.setVisibility(View.VISIBLE);
			}
		} else
		// A long press on the menu key is consumed here
		if (82 != i || !keyevent.isLongPress())
		{
			flag = super.onKeyDown(i, keyevent);
		}
		return flag;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuitem) {
		switch (menuitem.getItemId()) {
			case 1:
				toggleSendMode();
				break;
			case 2:
				// A call is placed only with the SIM ready; an absent SIM and any other SIM state
				// each show their own toast.
				if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
					Intent intent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + phoneNumber));
					startActivity(intent);
					break;
				}
				if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
					Toast.makeText(getApplicationContext(), AppGlobals.currentActivity.getResources().getString(com.solnora.R.string.chat_have_no_sim), Toast.LENGTH_SHORT).show();
					break;
				}
				Toast.makeText(getApplicationContext(), AppGlobals.currentActivity.getResources().getString(com.solnora.R.string.chat_have_unknow_problem_with_sim), Toast.LENGTH_SHORT).show();
				break;
			case 3: {
				Bundle bundle = new Bundle();
				if (solnoraId != null)
					bundle.putString("solnoraId", solnoraId);
				// chatSession must be non-null when this item is chosen.
				if (chatSession.groups != null && chatSession.groups.size() > 0)
					bundle.putString("smsphone", (String) chatSession.groups.get(0));
				bundle.putString("singlechat_from", "singleChat");
				Intent intent = new Intent();
				intent.putExtras(bundle);
				intent.setClass(this, ContactCardActivity.class);
				startActivity(intent);
				break;
			}
			case 4:
				showContactDialog(contact);
				break;
			case 5:
				deleteMsgTopLayout.setVisibility(View.GONE);
				bottomMenuLayout.setVisibility(View.GONE);
				deleteMsgBottomLayout.setVisibility(View.VISIBLE);
				deleteMsgAlertText.setText(com.solnora.R.string.single_chat_delete_msg_txt);
				topLayout.setVisibility(View.GONE);
				// The delete button stays disabled until a message is selected; the divider height
				// 2 is set back to 0 when delete mode is left with back.
				deleteMode = true;
				deleteMsgButton.setOnClickListener(this);
				deleteMsgButton.setEnabled(false);
				chatListView.setDividerHeight(2);
				break;
			case 6: {
				SolnoraDialogBuilder hotalkdialogbuilder = new SolnoraDialogBuilder(this);
				hotalkdialogbuilder.setMessage(getString(com.solnora.R.string.chat_clear_text));
				hotalkdialogbuilder.setTitle(getString(com.solnora.R.string.dialog_title));
				hotalkdialogbuilder.setPositiveButton(getString(com.solnora.R.string.business_ok), new ClearConversationListener(this));
				hotalkdialogbuilder.setNegativeButton(getString(com.solnora.R.string.business_cancel), new DismissDialogListener(this));
				hotalkdialogbuilder.create().show();
				break;
			}
			default:
				break;
		}
		return super.onOptionsItemSelected(menuitem);
	}
}
