package com.huawei.hotalk.ui.chat.singleChat;

import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.URLSpan;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.lorvitro.android.json.JsonData;
import com.lorvitro.android.json.JsonDataException;
import com.lorvitro.android.log.Logger;
import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.iflayer.base.ResultCallback;
import com.huawei.hotalk.logic.avatar.AvatarListener;
import com.huawei.hotalk.logic.broadcast.ChatManager;
import com.huawei.hotalk.logic.card.CardStore;
import com.huawei.hotalk.logic.contact.Callback;
import com.huawei.hotalk.logic.contact.LocalContactManager2;
import com.huawei.hotalk.logic.conversation.ConversationManager;
import com.huawei.hotalk.logic.mms.MmsHelper;
import com.huawei.hotalk.logic.model.ChatInfo;
import com.huawei.hotalk.logic.model.ContactItem;
import com.huawei.hotalk.logic.model.ContactRecord;
import com.huawei.hotalk.logic.model.ContactSortKey;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.logic.model.MmsRecord;
import com.huawei.hotalk.logic.model.SmsRecord;
import com.huawei.hotalk.logic.sms.SmsFacade;
import com.huawei.hotalk.ui.alertdialog.SolnoraDialogBuilder;
import com.huawei.hotalk.ui.chat.ChatCommonActivity;
import com.huawei.hotalk.ui.message.MessageRecord;
import com.huawei.hotalk.ui.message.RecipientItem;
import com.huawei.hotalk.util.BitmapUtil;
import com.huawei.hotalk.util.MsgFormulaHelper;
import com.huawei.hotalk.util.StringUtil;
import com.welvelix.com.solnora.packet.probePresenceState;

import dalvik.system.VMRuntime;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimerTask;

// Chat screen for a one-to-one conversation.
public class SingleChatActivity extends ChatCommonActivity implements
				View.OnClickListener, View.OnTouchListener, ResultCallback, AvatarListener, Callback {

	String solnoraId;
	MessageItem selectedMessage;
	long lastActionTime;
	ProgressDialog progressDialog;
	int progressState;
	private MsgFormulaHelper contactLoader;
	private SensorManager sensorManager;
	private long lastMenuClickTime;
	long lastPhotoClickTime;
	private long lastPicClickTime;
	private long lastVideoClickTime;
	private long lastLocationClickTime;
	private long lastToolbarClickTime;
	PopupWindow popupWindow;
	private GridView gridView;
	private long lastSendTime;
	TextView titleView;
	private Sensor proximitySensor;
	private SensorEventListener proximityListener;
	/**
	 * The adapter is held softly and can be cleared under memory pressure, so every use first
	 * calls ensureAdapter before get().
	 */
	public SoftReference adapterRef;

	private final int draftLoadCode = 191003;
	private final int pendingSendCode = 191004;
	private final int pictureRequestCode = 1999;
	private final int videoRequestCode = 2012;
	private final int soundRequestCode = 1000;
	private boolean fromLauncher = false;
	private boolean fromNotification = false;
	boolean deleteMode = false;

	MessageHolder chatHelper = new MessageHolder(this);
	ContactItem contactItem = null;
	ContactRecord contactRecord = null;
	private final int limitLength = 125;
	double latitude = 0;
	double locationLongitude = 0;
	private TelephonyManager telephonyManager = null;
	HashMap selectedItems = new HashMap();
	String phoneNumber = null;
	Uri originalUri = null;
	private HashMap attachmentMap = new HashMap();
	boolean paused = false;
	boolean loadingPending = true;
	boolean deleting = false;
	public boolean chatActive = true;
	boolean needsRefresh = false;
	boolean needsScroll = false;

	private final int minSize = 70;
	private final int maxSize = 160;

	boolean inputFocused = false;
	private int selectionStart = -1;
	private int selectionEnd = -1;
	private int lastPosition = -1;
	private int lastOffset = -1;

	boolean hasLocalGuide = false;
	long lastLoadTime = 0L;
	ArrayList messageList = new ArrayList();
	ChatInfo chatInfo = null;
	long lastInputTime = 0L;
	MessageItem lastReceivedMsg = null;
	MessageItem lastItem = null;
	MessageItem currentItem = null;
	String inputText = null;

	private final int menuCopy = 1;
	private final int menuForward = 2;
	private final int menuDelete = 3;
	private final int menuResend = 4;
	private final int menuSaveAttachment = 5;
	private final int menuCall = 6;
	private final int maxRecordSeconds = 180;

	MessageRecord messageList2 = new MessageRecord();
	long draftTimestamp = 0L;
	HashMap loadedItems = new HashMap();
	long lastRefreshTime = 0L;
	String selectedNumber = null;
	probePresenceState presenceState = null;
	private final int presenceTimeout = 5000;
	View guideView = null;
	private boolean keyboardVisible = false;
	private boolean faceVisible = false;
	Instrumentation instrumentation = new Instrumentation();
	boolean buttonPressed = false;
	boolean firstLoad = true;
	int chatType = 0;
	Animation recordAnimation = null;
	boolean mediaPending = false;

	int mediaType = 0;

	MessageItem pendingMessage = null;
	ArrayList downloadingItems = new ArrayList();
	boolean loadFinished = false;

	private final int modeDefault = 0;
	boolean sendLocked = false;
	private final int modeNormal = 0;
	private final int modeQuick = 1;
	private final int modeGroup = 2;
	private int sendMode = 0;

	private int menuTitleRes = R.string.chat_fomular_solnora_manual;
	private int hintResId = R.string.chat_fomular_auto;
	int formulaMode = GlobalState.formulaMode;
	private int menuIconRes = R.drawable.icon_manual_menu;

	private int defaultAvatarRes = R.drawable.icon_chat_automatic;

    TimerTask refreshTask = null;
    private final int refreshTaskCode = 101010;
    private final int refreshDelay = 3000;

	public Handler callbackHandler = new FormulaResultHandler(this);
	final Handler uiHandler = new UiHandler(this);
	public Handler statusHandler = new StatusHandler(this);
	public Handler messageHandler = new ChatMessageHandler(this);
	public Handler draftHandler = new DraftHandler(this);

	boolean hasDraftAttachment = false;
	private MmsRecord pendingMms = null;
	private boolean mmsSending = false;
	Handler timerHandler = new TimerHandler(this);
	private AbsListView.OnScrollListener scrollListener = new ChatScrollListener(this);
	private AdapterView.OnItemClickListener faceItemClickListener = new FaceGridClickListener(this);
	private AdapterView.OnItemClickListener selectItemClickListener = new MessageSelectListener(this);
	private TextWatcher inputWatcher = new InputTextWatcher(this);
	private AdapterView.OnItemClickListener menuItemClickListener = new MenuItemClickListener(this);

	/**
	 * Helpers outside this class set these fields through these accessors. 3 is the media type a
	 * sound draft (type 5) maps to in restoreDraft.
	 */
	static void setVoiceMediaType(SingleChatActivity activity) {
		activity.mediaType = 3;
	}

	static void clearButtonPressed(SingleChatActivity activity) {
		activity.buttonPressed = false;
	}

	static void resetRefreshTime(SingleChatActivity activity) {
		activity.lastRefreshTime = 0L;
	}

	static void markLoadFinished(SingleChatActivity activity) {
		activity.loadFinished = true;
	}

	// Restores the saved draft text and attachment of the current conversation.
	static void restoreDraft(SingleChatActivity activity) {
		// Without a solnoraId the draft cannot be looked up, so only the phone number path below
		// can load messages; with neither set, nothing is loaded.
		if (!TextUtils.isEmpty(activity.solnoraId)) {
			ContactItem conversation = ConversationManager.getInstance(activity.context).getConversation(activity.solnoraId);
			MessageItem draftItem = ChatManager.getInstance(activity.context).findMessage(activity.solnoraId);
			// No stored draft message means there is nothing to restore, so the history is loaded
			// directly.
			if (draftItem == null) {
				activity.loadMessages();
			} else {
				ChatManager.getInstance(activity.context).deleteMessage(draftItem.mediaType);
				if (conversation != null && !TextUtils.isEmpty(conversation.draft)) {
					if (conversation.smsThreadId > 0) {
						SmsFacade.getInstance(activity.context);
						SmsRecord sms = SmsFacade.getLatestSms(conversation.smsThreadId);
						MmsHelper.getInstance(activity.context);
						MmsRecord mms = MmsHelper.getLatestMms(conversation.smsThreadId);
						// An SMS or MMS newer than the draft makes the draft outdated
						boolean hasNewerMessage = false;
						if (conversation != null && draftItem != null) {
							// The MMS date is compared only when the SMS check has not already
							// marked the draft as outdated.
							if (draftItem != null && sms != null && draftItem.dateMillis < sms.date) {
								hasNewerMessage = true;
							} else if (draftItem != null && mms != null && draftItem.dateMillis < mms.date) {
								hasNewerMessage = true;
							}
						} else {
							hasNewerMessage = false;
						}
						if (hasNewerMessage) {
							activity.loadMessages();
							// Returning here skips the clearing below, so the draft text stays
							// saved in the conversation.
							return;
						}
						if (sms != null) {
							SmsFacade.getInstance(activity.context);
							SmsFacade.setFlag(sms.id);
						}
						if (mms != null) {
							MmsHelper.getInstance(activity.context);
							MmsHelper.removeMms(mms.id);
						}
					}
					String draftText = "";
					try {
						JsonData json = new JsonData(conversation.draft);
						int draftType = json.getInt("draft_type");
						draftText = json.getString("draft_text");
						Bitmap bitmap = null;
						// Sound (5) and vCard (4) drafts use fixed icons. Other types use the
						// saved thumbnail, or build one from the attachment when only the
						// attachment path exists.
						if (5 == draftType) {
							bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.fumeiti_sound);
						} else if (4 == draftType) {
							bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.fumeiti_vcard);
						} else if (json.has("draft_mattachthumurl")) {
							String thumbPath = json.getString("draft_mattachthumurl");
							if (!TextUtils.isEmpty(thumbPath) && new File(thumbPath).exists()) {
								bitmap = BitmapFactory.decodeFile(thumbPath);
							}
						} else if (json.has("draft_mattachurl")) {
							String attachPath = json.getString("draft_mattachurl");
							if (!TextUtils.isEmpty(attachPath) && new File(attachPath).exists()) {
								String thumbPath = createThumbnail(attachPath);
								if (!TextUtils.isEmpty(thumbPath)) {
									// The new thumbnail path is written back into the JSON so the
									// pending message built below reads it as
									// draft_mattachthumurl.
									json.put("draft_mattachthumurl", thumbPath);
									bitmap = BitmapUtil.loadScaledBitmap(thumbPath, GlobalState.thumbnailSize);
								}
							}
						}
						// Maps draft types to this screen's media types: 2 stays 2, sound 5
						// becomes 3, 9 becomes 5. Other types leave mediaType unchanged.
						if (draftType == 2) {
							activity.mediaType = 2;
						} else if (draftType == 5) {
							activity.mediaType = 3;
						} else if (draftType == 9) {
							activity.mediaType = 5;
						}
						switch (draftType) {
							case 2:
							case 3:
							case 4:
							case 5:
							case 9:
								// The flag is set before the reads below. If one of them throws,
								// hasDraftAttachment stays true while pendingMessage is not
								// created.
								activity.hasDraftAttachment = true;
								try {
									// The preview is shown only when an icon or thumbnail was
									// decoded. A missing thumbnail file still yields a pending
									// message.
									if (bitmap != null) {
										activity.showAttachmentPreview(json.getString("draft_mattachtext"), bitmap);
									}
									activity.pendingMessage = new MessageItem(1, 1, draftType, json.getString("draft_mattachurl"),
											System.currentTimeMillis(), activity.solnoraId, json.getString("draft_mattachthumurl"),
											null, json.getString("draft_cid"));
								} catch (JsonDataException e) {
									e.printStackTrace();
								}
								break;
							default:
								break;
						}
					} catch (JsonDataException e) {
						e.printStackTrace();
					}
					// The draft is cleared even when parsing failed, so a malformed draft is
					// dropped rather than retried.
					conversation.draft = "";
					conversation.state = 1;
					MessageItem lastMessage = ChatManager.getInstance(activity.context).findLastMessage(activity.solnoraId);
					if (lastMessage != null) {
						conversation.lastProtocol = lastMessage.protocol;
						conversation.lastStatus = lastMessage.status;
						conversation.lastType = lastMessage.type;
						conversation.lastText = lastMessage.text;
						conversation.lastDate = new StringBuilder(String.valueOf(lastMessage.dateMillis)).toString();
					} else {
						conversation.lastText = null;
						if (!TextUtils.isEmpty(activity.phoneNumber)
								&& ConversationManager.getInstance(activity.context).findConversation(new String[]{activity.phoneNumber}) != null) {
							conversation.lastDate = "0";
						}
						conversation.lastType = -1;
						conversation.lastProtocol = -1;
					}
					ConversationManager.getInstance(activity.context).saveConversation(conversation);
					// The 100 ms task runs after the text below is set. 191003 is draftLoadCode
					// and is sent one second later.
					activity.draftHandler.postDelayed(new DraftRestoreTask(activity), 100L);
					if (!TextUtils.isEmpty(draftText)) {
						activity.inputEdit.setText(draftText);
						activity.inputEdit.setSelection(draftText.length());
					}
					activity.draftHandler.sendEmptyMessageDelayed(191003, 1000L);
				}
			}
		} else if (!TextUtils.isEmpty(activity.phoneNumber)) {
			activity.loadMessages();
		}
	}

	static void clearPaused(SingleChatActivity activity) {
		activity.paused = false;
	}

	static void clearDeleting(SingleChatActivity activity) {
		activity.deleting = false;
	}

	/**
	 * Returns null unless exactly one recipient is present; zero recipients, several recipients or
	 * a null list all give null. The message is stamped with the current time.
	 */
	private Uri createMmsUri(String s, int type, String s2, String s3, String s4) {
		Uri uri = null;
		if(messageList2 != null && messageList2.recipients != null) {
			if(messageList2.recipients.size() != 0) {
				MmsHelper.getInstance(getApplicationContext());
				long l = System.currentTimeMillis();
				if(messageList2.recipients.size() != 1) {
					return uri;
				}

				uri = MmsHelper.createMms(null, ((RecipientItem) messageList2.recipients.get(0)).number.toString(), s, type, l, s2, s3, s4);
			}
		}
		return uri;
	}

	/**
	 * Always builds a message of type 1; callers choose protocol and direction.
	 */
	private static MessageItem createDraftMessage(String text, int protocol, int direction, long dateMillis) {
		MessageItem message = new MessageItem();
		message.text = text;
		message.protocol = protocol;
		message.type = 1;
		message.direction = direction;
		message.dateMillis = dateMillis;
		return message;
	}

	static ContactRecord lookupContact(SingleChatActivity activity, String solnoraId, String number) {
		return activity.resolveContact(solnoraId, number);
	}

	/**
	 * Lookup order is by number first, then by solnoraId, and a placeholder record is built only
	 * when both fail.
	 */
	private ContactRecord resolveContact(String solnoraId, String number) {
		ContactRecord record = LocalContactManager2.getInstance(getApplicationContext()).findContactOrRemote(number);
		if(record == null) {
			record = LocalContactManager2.getInstance(getApplicationContext()).findContactBySolnoraId(solnoraId);
		}

		if(record == null) {
			record = new ContactRecord();
			// A blank pinyin counts as missing and falls back to the number.
			if(contactItem != null && contactItem.pinyin != null && !"".equals(contactItem.pinyin.trim())) {
				record.nickname = contactItem.pinyin;
			} else if(number != null && number.length() > 0) {
				if(!TextUtils.isEmpty(number)) {
					// number is reassigned here, so the alias key and displayNumber below use the
					// formatted form, not the raw input.
					number = StringUtil.formatNumber(StringUtil.normalizeNumber(number));
				}
				record.nickname = number;
			}

			if(number != null && number.length() > 0) {
				record.aliases.put(number, null);
			}
		}
		String displayNumber = number;

		// A blank nickname falls back in turn to the card store name, then the formatted number,
		// then the solnoraId. The result may still be null if all three are empty.
		if(record != null && (record.nickname == null || "".equals(record.nickname.trim()))) {
			ContactSortKey sortKey = CardStore.getInstance(getApplicationContext()).findBySolnoraId(solnoraId);
			if(sortKey != null) {
				record.nickname = sortKey.displayName;
			}

			if(record.nickname == null || "".equals(record.nickname.trim())) {
				String formatted = displayNumber;
				if(!TextUtils.isEmpty(displayNumber)) {
					formatted = StringUtil.formatNumber(StringUtil.normalizeNumber(displayNumber));
				}
				record.nickname = formatted;
			}

			if(record.nickname == null || "".equals(record.nickname.trim())) {
				record.nickname = solnoraId;
			}
		}

		return record;
	}

	// direction: 0 for chat messages, 1 for SMS, 2 for MMS
	private void removeMessage(int mediaType, View targetView, MessageItem item) {
		int tagId = -1;
		if(item != null) {
			// mediaType 1 is a text message, where direction 1 rows are matched by item and
			// direction 0 rows by the view's tag id. Other directions remove nothing from the
			// list.
			switch(mediaType) {
				case 1:
					if(targetView != null) {
						if(targetView.getTag() != null) {
							try {
								// A tag that is not an Integer leaves tagId at -1, and removal by
								// id then matches nothing.
								tagId = ((Integer) targetView.getTag()).intValue();
							} catch (Exception e) {
								e.printStackTrace();
							}

	                        boolean removed = false;
							if(item.direction == 1) {
								ensureAdapter();
								removed = ((ChatMessageAdapter) adapterRef.get()).removeMessage(item);
							} else if (item.direction == 0) {
								ensureAdapter();
								removed = ((ChatMessageAdapter) adapterRef.get()).removeMessageById(tagId);
							}

							if(!removed) {
								Logger.debug("alex.morgan", "remove message error!!!!1");
							} else {
								// The adapter's latest messages and the conversation summary are
								// refreshed only when the removed item shares a day with the last
								// item or the last received message.
								boolean sameLastItem = isSameDay(item, lastItem);
								boolean sameReceived = isSameDay(item, lastReceivedMsg);
								if(sameLastItem || sameReceived) {
									ensureAdapter();
									((ChatMessageAdapter) adapterRef.get()).updateLatestMessages();
									updateConversation(solnoraId);
								}

								ensureAdapter();
								((ChatMessageAdapter) adapterRef.get()).notifyDataSetChanged();
							}
						}
						VMRuntime.getRuntime().gcSoftReferences();
					}

					// The stored status is reset even when the view is null or the list removal
					// failed.
					ChatManager.getInstance(getApplicationContext()).setMessageStatus(item.mediaType, 0);
					if(item.direction == 1) {
						SmsFacade.getInstance(getApplicationContext());
						// The SMS is flagged through the item's threadId field, not through its
						// own id.
						SmsFacade.setFlag(item.threadId);
					}
					break;
				case 2:
				case 3:
				case 4:
				case 5:
				case 9:
				case 10:
					if(targetView != null) {
						if(targetView.getTag() != null) {
							try {
								tagId = ((Integer) targetView.getTag()).intValue();
							} catch (Exception e) {
								e.printStackTrace();
							}

							boolean removed = false;
							// Media rows use direction 2 for MMS, matched by item. Direction 0
							// rows are matched by tag id, as for text.
							if(item.direction == 0) {
								ensureAdapter();
								removed = ((ChatMessageAdapter) adapterRef.get()).removeMessageById(tagId);
							} else if (item.direction == 2) {
								ensureAdapter();
								removed = ((ChatMessageAdapter) adapterRef.get()).removeMessage(item);
							}

							if(!removed) {
								Logger.debug("alex.morgan", "remove message error!!!!1");
							} else {
								boolean sameLastItem = isSameDay(item, lastItem);
								boolean sameReceived = isSameDay(item, lastReceivedMsg);
								if(sameLastItem || sameReceived) {
									ensureAdapter();
									((ChatMessageAdapter) adapterRef.get()).updateLatestMessages();
									updateConversation(solnoraId);
								}

								ensureAdapter();
								((ChatMessageAdapter) adapterRef.get()).notifyDataSetChanged();
							}
						}
						VMRuntime.getRuntime().gcSoftReferences();
					}

					ChatManager.getInstance(getApplicationContext()).setMessageStatus(item.mediaType, 0);
					if(item.direction == 2) {
						MmsHelper.getInstance(getApplicationContext());
						// The MMS is removed through the item's threadId field.
						MmsHelper.removeMms(item.threadId);
					}
					break;
				default:
					break;
			}
		}
	}

	private void bindClickListener(View view, MessageItem item) {
		view.setOnClickListener(new VideoClickListener(this, item));
	}

	private void bindLongClickListener(View view, MessageItem item, View message, int flag) {
		// Collects each distinct tel: link once, in order of appearance. For example "tel:12345"
		// gives "12345". A view that is not a TextView yields an empty list.
		final ArrayList phoneNumbers = new ArrayList();
		if(message instanceof TextView) {
			URLSpan[] urls = ((TextView) message).getUrls();
			for(URLSpan urlSpan : urls) {
				Uri uri = Uri.parse(urlSpan.getURL());
				if(uri != null && uri.toString().startsWith("tel:")) {
					String phoneNum = uri.toString().substring("tel:".length());
					if(!phoneNumbers.contains(phoneNum)) {
						phoneNumbers.add(phoneNum);
					}
				}
			}
		}
		// The listener receives its own copy of the list, so later changes to phoneNumbers do not
		// reach it.
		ArrayList cloneNumbers = (ArrayList) phoneNumbers.clone();
		message.setOnLongClickListener(new MessageLongClickListener(this, item, flag, view, cloneNumbers));
	}

	private void showContactDialog(final ContactRecord contact) {
		SolnoraDialogBuilder builder = new SolnoraDialogBuilder(this);
		builder.setTitle(getString(R.string.dialog_title));
		builder.setMessage(getString(R.string.addContactCard));
		builder.setPositiveButton(getString(R.string.business_ok), new AddContactDialogListener(this, contact));
        builder.setNegativeButton(getString(R.string.business_cancel), new EmptyDialogClickListener(this));
		builder.create().show();
	}

}
