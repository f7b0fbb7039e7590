/*
 * Runs the screen for creating a new group chat or editing an existing one's name and members.
 * onCreate reads the group id, room name and origin page from the intent, works out ownership or
 * generates a new group id, registers this activity with the group, contact and avatar listeners,
 * and starts EditGroupTask. The member grid is backed by members, whose first entry is an "add
 * member" placeholder marked by scale 0; solnoraIds tracks every id already shown, and
 * pendingMembers holds contacts picked but not yet invited. Server results arrive in onResult,
 * which matches each one to this group and turns it into a message for handler. onDestroy
 * unregisters the listeners registered in onCreate.
 */
package com.huawei.hotalk.ui.invite;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.handler.HandlerRegistry;
import com.huawei.hotalk.iflayer.base.RequestState;
import com.huawei.hotalk.iflayer.base.ResultCallback;
import com.huawei.hotalk.iflayer.contact.ContactManagerImpl;
import com.huawei.hotalk.iflayer.group.GroupRequest;
import com.huawei.hotalk.iflayer.group.handler.GroupChatImpl;
import com.huawei.hotalk.logic.avatar.AvatarCache;
import com.huawei.hotalk.logic.avatar.AvatarListener;
import com.huawei.hotalk.logic.card.CardStore;
import com.huawei.hotalk.logic.chat2.ConversationManager;
import com.huawei.hotalk.logic.group.GroupManager;
import com.huawei.hotalk.logic.idgen.IdGenerator;
import com.huawei.hotalk.logic.model.AvatarInfo;
import com.huawei.hotalk.logic.model.ContactSortKey;
import com.huawei.hotalk.logic.model.OutboxMessage;
import com.huawei.hotalk.logic.model.ProfileInfo;
import com.huawei.hotalk.logic.model.SessionItem;
import com.huawei.hotalk.logic.pinyin.ContactInfoManager;
import com.huawei.hotalk.ui.SolnoraActivity;
import com.huawei.hotalk.ui.alertdialog.SolnoraDialogBuilder;
import com.huawei.hotalk.ui.chat.groupChat.GroupChatActivity;
import com.huawei.hotalk.ui.homepage.card.ContactCardActivity;
import com.huawei.hotalk.ui.homepage.friend.ContactsActivity;
import com.huawei.hotalk.ui.message.RecipientItem;
import com.huawei.hotalk.util.CommonUtil;
import com.huawei.hotalk.util.SolnoRaPrefs;
import com.huawei.hotalk.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements the text, click, grid, group-result and avatar callbacks itself, so the single
 * activity instance is what gets registered with, and removed from, each listener source.
 */
public class EditMyGroupActivity extends SolnoraActivity implements TextWatcher,
		View.OnClickListener, AdapterView.OnItemClickListener, ResultCallback, AvatarListener {

	ProgressDialog progressDialog;
	GridView gridView;
	TextView memberCountView;
	TextView nameCountView;
	EditText nameEdit;
	TextView button;
	/**
	 * Id of an existing group, read from the "group_id" extra; it stays empty when a new group is
	 * being created.
	 */
	String groupId;
	String newGroupId;
	String roomName;
	/**
	 * The room name as it was passed in, before any editing; openGroupChat sends this one instead
	 * of roomName once roomNameChanged is set.
	 */
	String originalRoomName;
	GroupMemberAdapter adapter;
	private String comePage;
	String originalName = "";
	@SuppressWarnings("unused")
	private final int maxNameLength = 20;
	/**
	 * Ids already in the grid, including the current user for a new group; used to skip duplicate
	 * picks and passed to the contact picker.
	 */
	ArrayList<String> solnoraIds;
	@SuppressWarnings("unchecked")
	ArrayList members;
	/**
	 * Used as a set: keys are member ids of an existing group and values are empty strings, so
	 * sendInvitations can skip people who already belong.
	 */
	Map existingMemberIds;
	/**
	 * Contacts added through the picker but not yet invited; a non-empty list also makes Back ask
	 * for confirmation.
	 */
	ArrayList pendingMembers;
	boolean roomNameChanged = false;
	/**
	 * Set when the current user's member record has version 1, the same value saveOwnerMember
	 * writes for the owner.
	 */
	boolean isOwner = false;

	/**
	 * Codes posted to handler. onResult also forwards states 57, 58 and 65 using the state number
	 * itself as the message code.
	 */
	private int msgRefreshMembers = 1;
	private int msgRefreshNames = 2;
	private final int msgRoomCreated = 3;
	private final int msgRoomUpdated = 4;
	private final int msgRoomDeleted = 5;
	private final int msgMemberAdded = 6;
	private final int msgMemberRemoved = 7;
	private final int msgDismissDialog = 8;
	private final int msgShowError = 9;
	private final int msgFinish = 10;
	private final int msgReload = 11;

	float density = 0.0F;
	/**
	 * The handler receives this activity at construction, and every refresh or result step in this
	 * class is posted through it.
	 */
	Handler handler = new GroupMessageHandler(this);

	@SuppressWarnings("unchecked")
	public EditMyGroupActivity() {
		this.solnoraIds = new ArrayList<String>();
		this.members = new ArrayList();
		this.existingMemberIds = new HashMap();
		this.pendingMembers = new ArrayList();
	}

	/**
	 * Takes the picker's result from GlobalState.pendingList and appends new people to the grid.
	 * The global is cleared right away so a later call, from onActivityResult or loadMembers,
	 * cannot add the same picks twice. Example: with solnoraIds [self] and picks [A, B, A], A and
	 * B are added and the second A is skipped because solnoraIds already holds it.
	 */
	private void loadPendingContacts() {
		if ((GlobalState.pendingList == null)
				|| (GlobalState.pendingList.size() <= 0)) {
			return;
		}

		@SuppressWarnings("unchecked")
		ArrayList<RecipientItem> shadowList = GlobalState.pendingList;
		GlobalState.pendingList = null;

		if ((shadowList != null) && (shadowList.size() > 0)) {
			handler.sendEmptyMessage(msgReload);
		}

		for (RecipientItem item : shadowList) {
			if ((item != null) && (!TextUtils.isEmpty(item.address))
					&& (!solnoraIds.contains(item.address))) {
				AvatarInfo avatarInfo = new AvatarInfo();
				avatarInfo.description = item.address;

				// The card's digest takes priority for the avatar; the phone contact's avatar is
				// used only when no card exists.
				ContactSortKey contact = CardStore.getInstance(appContext)
						.getCard(item.address);
				ProfileInfo contactInfo = ContactInfoManager.getInstance(
						appContext).getContactByPhone(item.address);

				if (contact != null) {
					avatarInfo.data = contact.digest;

					if (!TextUtils.isEmpty(contact.displayName)) {
						avatarInfo.name = contact.displayName;
					}
				} else if (contactInfo != null) {
					avatarInfo.data = contactInfo.avatar;
				}

				avatarInfo.name = CommonUtil.getDisplayName(avatarInfo.name,
						avatarInfo.description);

				// Every new pick goes into three lists: solnoraIds for de-duplication,
				// pendingMembers for the later invitation, and members for display.
				solnoraIds.add(item.address);
				pendingMembers.add(avatarInfo);

				members.add(avatarInfo);
			}
		}

		if (handler != null) {
			handler.sendMessage(handler.obtainMessage(msgRefreshMembers));
		}
	}

	/**
	 * Fills the grid for either mode. For an existing group, a zero return from requestMembers
	 * means the list will arrive later through onResult state 3, which reloads and refreshes
	 * there. Any other return loads the locally stored members at once.
	 */
	static void loadGroupMembers(EditMyGroupActivity activity) {
		if (!TextUtils.isEmpty(activity.groupId)) {
			// a non-zero result means the server request was not sent, so use the local members
			if (GroupChatImpl.getInstance().requestMembers(activity.groupId) != 0) {
				if (activity.groupId != null) {
					activity.loadMembers(activity.groupId);
				}
				if (activity.handler != null) {
					activity.handler.sendMessage(activity.handler.obtainMessage(activity.msgRefreshMembers));
				}
			}
		} else {
			activity.loadMembers(null);
			if (activity.handler != null) {
				activity.handler.sendMessage(activity.handler.obtainMessage(activity.msgRefreshMembers));
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void loadMembers(String groupId) {
		this.solnoraIds.clear();

		String displayName;

		if (TextUtils.isEmpty(groupId)) {
			// the first grid cell is the "add member" entry
			AvatarInfo officialAccount = new AvatarInfo();
			// scale 0 is what onItemClick checks to tell the add cell from a real member.
			officialAccount.scale = 0;
			members.add(officialAccount);
			AvatarInfo selfName = new AvatarInfo();
			selfName.description = GlobalState.solnoraId;
			// The current user is counted in solnoraIds so the picker and loadPendingContacts treat
			// them as already present.
			this.solnoraIds.add(GlobalState.solnoraId);

			ContactSortKey selfSortKey = CardStore.getInstance(appContext)
					.getCard(GlobalState.solnoraId);

			// The avatar comes from the user's own card digest when present, otherwise from the
			// cached self profile.
			if ((selfSortKey != null) && (selfSortKey.digest != null)) {
				selfName.data = selfSortKey.digest;
			} else if (GlobalState.selfProfile != null) {
				selfName.data = GlobalState.selfProfile.avatar;
			}

			displayName = CommonUtil.getDisplayName(
					(GlobalState.selfProfile != null) ? GlobalState.selfProfile.nickName
							: null, GlobalState.solnoraId);
			// If both the profile nickname and the id give no display name, the nickname saved in
			// preferences is used.
			if (TextUtils.isEmpty(displayName)) {
				displayName = SolnoRaPrefs.getNickname();
			}

			selfName.name = displayName;
			members.add(selfName);

			if (!TextUtils.isEmpty(comePage)) {
				// When the screen was opened from the contacts page, picks may already be waiting
				// in GlobalState.pendingList, so they are merged in now rather than after a picker
				// result.
				if ("contactsactivity".equals(comePage)) {
					loadPendingContacts();
				}
			}
		} else {
			members = GroupManager.getInstance(this.appContext).getMembers(
					groupId);

			if (members != null) {
				AvatarInfo officialAccount = new AvatarInfo();
				officialAccount.scale = 0;

				if (members.size() <= 0) {
					members.add(officialAccount);
				} else {
					members.add(0, officialAccount);
				}
			}

			// Only lists holding at least one real member besides the placeholder are walked; the
			// loop starts at index 1 to skip the placeholder.
			if ((members != null) && (members.size() > (0 + 1))) {
				int count = members.size();
				this.existingMemberIds.clear();

				for (int i = 0 + 1; i < count; i++) {
					AvatarInfo info = (AvatarInfo) members.get(i);
					if (info != null) {
						this.existingMemberIds.put(info.description, "");
						final String contactId = info.description;
						this.solnoraIds.add(contactId);
						// The member's id is the description field; card data, then phone contact
						// data, supply the avatar and name.
						final ContactSortKey contact = CardStore.getInstance(
								appContext).findCard(contactId);
						final ProfileInfo contactInfo = ContactInfoManager.getInstance(
								appContext).getContactByPhone(contactId);

						if (contact != null) {
							info.data = contact.digest;

							if (!TextUtils.isEmpty(contact.displayName)) {
								info.name = contact.displayName;
							}
						} else if (contactInfo != null) {
							info.data = contactInfo.avatar;
						} else {
							// A member with neither a card nor a phone contact is added to the
							// contact manager under its id plus the fixed domain, so its details
							// can be fetched.
							ContactManagerImpl.getInstance().addContact(contactId + "@" + "im.example");
						}

						info.name = CommonUtil.getDisplayName(info.name,info.description);
					}
				}
			}
		}
	}

	final void showProgressDialog() {
		progressDialog = new ProgressDialog(this);
		// Style 0 is ProgressDialog.STYLE_SPINNER; the back-key listener comes from GlobalState.
		progressDialog.setProgressStyle(0);
		progressDialog.setMessage(getResources().getString(
				R.string.group_create_or_edit));
		progressDialog.setOnKeyListener(GlobalState.backKeyListener);
		progressDialog.show();
	}

	static void bindAdapter(EditMyGroupActivity activity) {
		// A new group with no list yet gets a list holding only the placeholder, so the grid
		// always has the add cell.
		if (activity.groupId == null && activity.members == null) {
			activity.members = new ArrayList();
			AvatarInfo officialAccount = new AvatarInfo();
			officialAccount.scale = 0;
			activity.members.add(officialAccount);
		}
		activity.adapter = new GroupMemberAdapter(activity, activity.members);
		if (activity.gridView != null) {
			activity.gridView.setAdapter(activity.adapter);
			activity.gridView.setBackgroundResource(R.drawable.setting_list_bg);
			activity.density = GlobalState.density;
			// Padding is scaled by density / 1.5. At density 1.5 this gives 15 px left and right
			// and 10 px top and bottom; at 3.0 it gives 30 and 20.
			activity.gridView.setPadding((int) (activity.density / 1.5 * 15.0), (int) (activity.density / 1.5 * 10.0),
					(int) (activity.density / 1.5 * 15.0), (int) (activity.density / 1.5 * 10.0));
		}
	}

	static void dismissProgressDialog(EditMyGroupActivity activity) {
		// Checks for null as well as for showing, since the dialog exists only after
		// showProgressDialog has run.
		if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
			activity.progressDialog.dismiss();
		}
	}

	/** Leaves the editing screen, closing the progress dialog first. */
	final void exitEditing() {
		dismissProgressDialog(this);
		finish();
	}

	static void markRoomNameChanged(EditMyGroupActivity activity) {
		// Once set, openGroupChat passes originalRoomName rather than the edited roomName.
		activity.roomNameChanged = true;
	}

	@SuppressWarnings("unchecked")
	static void sendInvitations(EditMyGroupActivity activity) {
		ArrayList<String> memberIds = new ArrayList<String>();
		ArrayList<String> memberNames = new ArrayList<String>();
		for (AvatarInfo info : (ArrayList<AvatarInfo>) activity.pendingMembers) {
			if (info.description != null && !GlobalState.solnoraId.equals(info.description)
					&& !activity.existingMemberIds.containsKey(info.description)) {
				memberIds.add(info.description + "@" + "im.example");
				memberNames.add(CommonUtil.getDisplayName(info.name, info.description));
			}
		}
		SessionItem item = null;
		if (!TextUtils.isEmpty(activity.groupId)) {
			// An existing group is invited under groupId as is, while a new group uses the
			// extractLastFiveDigits form of newGroupId. A non-zero return posts msgMemberRemoved.
			if (memberIds.size() > 0
					&& GroupChatImpl.getInstance().inviteMembers(activity.groupId, memberIds, memberNames) != 0
					&& activity.handler != null) {
				activity.handler.sendEmptyMessage(activity.msgMemberRemoved);
			}
			item = ConversationManager.getInstance(activity.getApplicationContext())
					.findItem(StringUtil.extractLastFiveDigits(activity.groupId));
		} else if (!TextUtils.isEmpty(activity.newGroupId)) {
			if (memberIds.size() > 0
					&& GroupChatImpl.getInstance().inviteMembers(
							StringUtil.extractLastFiveDigits(activity.newGroupId), memberIds, memberNames) != 0
					&& activity.handler != null) {
				activity.handler.sendEmptyMessage(activity.msgMemberRemoved);
			}
			item = ConversationManager.getInstance(activity.getApplicationContext())
					.findItem(StringUtil.extractLastFiveDigits(activity.newGroupId));
		}
		// The conversation is keyed by the extractLastFiveDigits form of the group id. If none
		// exists, one is inserted with chatType 1, status 1 and the current time in milliseconds
		// stored in phone. Otherwise its nick and name are refreshed.
		if (item == null) {
			SessionItem newItem = new SessionItem();
			if (!TextUtils.isEmpty(activity.groupId)) {
				newItem.name = StringUtil.extractLastFiveDigits(activity.groupId);
			} else {
				newItem.name = StringUtil.extractLastFiveDigits(activity.newGroupId);
			}
			newItem.nick = activity.roomName;
			newItem.chatType = 1;
			newItem.phone = String.valueOf(System.currentTimeMillis());
			newItem.status = 1;
			ConversationManager.getInstance(activity).insert(newItem);
		} else {
			item.nick = activity.roomName;
			if (!TextUtils.isEmpty(activity.groupId)) {
				item.name = StringUtil.extractLastFiveDigits(activity.groupId);
			} else {
				item.name = StringUtil.extractLastFiveDigits(activity.newGroupId);
			}
			ConversationManager.getInstance(activity).update(item);
		}
	}

	static void openGroupChat(EditMyGroupActivity activity) {
		// Finishes the root activity recorded in GlobalState and resets its state, so the chat
		// screen that opens next is not stacked on top of it.
		if (GlobalState.rootActivity != null) {
			GlobalState.rootActivity.finish();
			GlobalState.rootActivity = null;
			GlobalState.rootActivityState = 0;
		}
		Bundle bundle = new Bundle();
		if (!TextUtils.isEmpty(activity.groupId)) {
			bundle.putString("room_id", StringUtil.extractLastFiveDigits(activity.groupId));
		} else if (!TextUtils.isEmpty(activity.newGroupId)) {
			bundle.putString("room_id", StringUtil.extractLastFiveDigits(activity.newGroupId));
		}
		if (activity.roomNameChanged) {
			bundle.putString("room_name", activity.originalRoomName);
		} else {
			bundle.putString("room_name", activity.roomName);
		}
		// Posts msgFinish before launching GroupChatActivity with the room id and name.
		activity.handler.sendEmptyMessage(activity.msgFinish);
		activity.launchActivity(GroupChatActivity.class, bundle, false, 0, true);
	}

	/**
	 * Stores the current user as a member of this group with version 1, the value onCreate and
	 * onResult read as ownership. It dereferences GlobalState.selfProfile, so a self profile must
	 * already be loaded.
	 */
	static void saveOwnerMember(EditMyGroupActivity activity) {
		AvatarInfo owner = new AvatarInfo();
		if (!TextUtils.isEmpty(activity.groupId)) {
			owner.title = StringUtil.extractLastFiveDigits(activity.groupId);
		} else if (!TextUtils.isEmpty(activity.newGroupId)) {
			owner.title = StringUtil.extractLastFiveDigits(activity.newGroupId);
		}
		owner.description = GlobalState.selfProfile.jabberId;
		owner.name = GlobalState.selfProfile.nickName;
		owner.version = 1;
		GroupManager.getInstance(activity.getApplicationContext()).saveMember(owner);
	}

	@Override
	public final void onResult(int resultCode, RequestState requestState) {
		// Only GroupRequest results are handled; the switch below picks the case by the request's
		// state, not by resultCode.
		if ((requestState == null) || (!(requestState instanceof GroupRequest))) {
			return;
		}

		OutboxMessage message;

		switch (requestState.getState()) {
		case 1:
			// State 1 failing with -1 replaces newGroupId with a freshly generated id before
			// posting msgRoomDeleted. A -22 result posts the same message but keeps the id.
			if (-1 == resultCode) {
				this.getApplication();
				IdGenerator.getInstance();
				final String groupId = String.valueOf(IdGenerator.generateId());
				newGroupId = groupId + "@groupchat." + "im.example";
				this.handler.sendEmptyMessage(msgRoomDeleted);
			} else if (-22 == resultCode) {
				this.handler.sendEmptyMessage(msgRoomDeleted);
			}

			// On success, the request's ident goes to msgDismissDialog, the same message onClick
			// posts with groupId for an existing group.
			if (resultCode == 0) {
				message = ((GroupRequest) requestState).getMessage();
				handler.sendMessage(this.handler.obtainMessage(msgDismissDialog, message.ident));
			}
			break;
		case 3: {
			message = ((GroupRequest) requestState).getMessage();

			// State 3 applies only to this group's ident. Members are reloaded from local storage
			// whatever the result, and ownership is re-checked only on success; isOwner is only
			// ever set true here.
			if ((!TextUtils.isEmpty(groupId)) && (this.groupId.equals(message.ident))) {
				this.loadMembers(groupId);

				if (resultCode == 0) {
					AvatarInfo owner = GroupManager.getInstance(
							getApplicationContext()).getMember(
							this.groupId,
							GlobalState.solnoraId);

					if ((owner != null) && (1 == owner.version)) {
						isOwner = true;
					}
				}

				this.handler.sendMessage(this.handler.obtainMessage(msgRefreshMembers));
			}
		}
			break;
		case 4:
			// State 4 for this group always posts msgFinish. On success it sends the ident through
			// HandlerRegistry with the codes shown, closes the root activity and finishes this
			// screen; on failure it shows a not-connected toast.
			if ((!TextUtils.isEmpty(groupId))
					&& (groupId.equals(((GroupRequest) requestState).getMessage().ident))) {
				this.handler.sendEmptyMessage(msgFinish);

				if (resultCode == 0) {
					Message leaveMessage = new Message();
					leaveMessage.what = 1012345;
					leaveMessage.obj = ((GroupRequest) requestState)
							.getMessage().ident;
					HandlerRegistry.dispatch(20, leaveMessage);

					if (null != GlobalState.rootActivity) {
						GlobalState.rootActivity.finish();
						GlobalState.rootActivity = null;
						GlobalState.rootActivityState = 0;
					}

					finish();
				} else {
					Toast.makeText(this,
							getResources().getString(R.string.error_unconnected), Toast.LENGTH_SHORT)
							.show();
				}
			}
			break;
		case 5:
			// With -1 or -22, the request counts as this group's when groupId equals the
			// extractLastFiveDigits form of the ident, or when newGroupId and the ident match in
			// that form; a match posts msgMemberRemoved.
			if (((-1 == resultCode) || (-22 == resultCode))
							&& (((!TextUtils.isEmpty(groupId)) && (this.groupId.equals(StringUtil
											.extractLastFiveDigits(((GroupRequest) requestState)
													.getMessage().ident)))) || (!TextUtils.isEmpty(newGroupId) && ((StringUtil
							.extractLastFiveDigits(newGroupId))
							.equals(StringUtil
									.extractLastFiveDigits(((GroupRequest) requestState)
											.getMessage().ident)))))) {
					this.handler.sendEmptyMessage(msgMemberRemoved);
			}
			break;
		case 8:
			// On success, the stored conversation takes the current roomName as its nick.
			// msgMemberAdded is posted only when the ident matches groupId exactly, or, for a new
			// group, the extractLastFiveDigits form of newGroupId.
			if (resultCode == 0) {
				SessionItem item = ConversationManager.getInstance(getApplicationContext()).findItem(
								StringUtil.extractLastFiveDigits(groupId));

				if (item != null) {
					item.nick = this.roomName;
					ConversationManager.getInstance(getApplicationContext()).update(item);
				}

				if (!TextUtils.isEmpty(groupId)) {
					if (groupId.equals(((GroupRequest) requestState)
									.getMessage().ident)) {
						this.handler.sendMessage(this.handler.obtainMessage(msgMemberAdded, ((GroupRequest) requestState).getMessage().ident));
					}
				} else if (!TextUtils.isEmpty(newGroupId)
						&& StringUtil.extractLastFiveDigits(newGroupId).equals(((GroupRequest) requestState).getMessage().ident)) {
					this.handler.sendMessage(this.handler.obtainMessage(msgMemberAdded, ((GroupRequest) requestState).getMessage().ident));
				}
			} else {
				this.handler.sendMessage(this.handler.obtainMessage(
						msgShowError, ((GroupRequest) requestState).getMessage().ident));
			}
			break;
		case 57:
			message = ((GroupRequest) requestState).getMessage();

			if ((!TextUtils.isEmpty(groupId)) && (this.groupId.equals(message.ident))) {
				// Forwards the message's tagName with the state number as the handler code; states
				// 58 and 65 below do the same, and 65 passes the whole message.
				handler.sendMessage(this.handler.obtainMessage(57, message.tagName));
			}
			break;
		case 58:
			message = ((GroupRequest) requestState).getMessage();
			if ((!TextUtils.isEmpty(groupId)) && (this.groupId.equals(message.ident))) {
				handler.sendMessage(this.handler.obtainMessage(58, message.tagName));
			}
			break;
		case 65:
			message = ((GroupRequest) requestState).getMessage();
			if ((!TextUtils.isEmpty(groupId))
					&& (this.groupId.equals(message.ident))) {
				handler.sendMessage(this.handler.obtainMessage(65, message));
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		// nameCountView is made visible in onCreate only when no room name was given, so only the
		// create flow can enable the button, and only when the text differs from the starting
		// name.
		if ((this.nameCountView.getVisibility() == View.VISIBLE)
				&& !originalName.equals(nameEdit.getText().toString())) {
			this.button.setTextColor(getResources().getColor(R.color.white));
			button.setEnabled(true);
		} else {
			button.setEnabled(false);
			button.setTextColor(getResources().getColor(
					R.color.delete_statr_color));
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public final void onBeforeExit() {
		// Clears the global root-activity reference and the avatar listener; onDestroy calls this
		// too, so it can run more than once.
		GlobalState.rootActivity = null;
		AvatarCache.getInstance(appContext).removeListener(this);
		super.onBeforeExit();
	}

	@Override
	public final void onAvatarChanged() {
		if (this.handler != null) {
			// Avatar updates only post msgRefreshNames; the grid redraw happens through the
			// handler.
			this.handler.sendEmptyMessage(msgRefreshNames);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any returning result, whatever its request code, triggers a read of the picker's shared
		// pending list.
		loadPendingContacts();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.icon_edit_my_group:

			// A name made only of spaces is rejected as well as an empty one, since the trimmed
			// text is checked.
			if (TextUtils.isEmpty(roomName) || "".equals(roomName.trim())) {
				Toast.makeText(this, R.string.editmygroup_name_is_null,Toast.LENGTH_SHORT).show();
				return;
			}else if (50 >= (members.size()-1)) {
				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				// The limit check subtracts the placeholder, so up to 50 real members may be
				// saved. Example: 51 entries pass as 50, and 52 entries show the limit toast.
				showProgressDialog();

				// A new group posts msgRoomUpdated; an existing group posts msgDismissDialog
				// carrying groupId.
				if (TextUtils.isEmpty(groupId)) {
					this.handler.sendEmptyMessage(msgRoomUpdated);
				} else {
					this.handler.sendMessage(this.handler.obtainMessage(
							msgDismissDialog, groupId));
				}
			}else {
				Toast.makeText(this, getString(R.string.max_member_num_text,Integer.valueOf(50)), Toast.LENGTH_SHORT).show();
			}
			
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_my_group);
		Bundle localBundle = getIntent().getExtras();

		if (localBundle != null) {
			this.groupId = localBundle.getString("group_id");

			// Ownership is read from the locally stored member record for the current user, with
			// version 1 meaning owner.
			if (!TextUtils.isEmpty(this.groupId)) {
				AvatarInfo member = GroupManager
						.getInstance(getApplicationContext()).getMember(
								this.groupId, GlobalState.solnoraId);

				if ((member != null)
						&& (1 == member.version)) {
					isOwner = true;
				}
			}

			this.roomName = localBundle.getString("room_name");
			this.originalRoomName = this.roomName;

			if (localBundle.containsKey("come_page")) {
				Object localObject = localBundle.get("come_page");
				if ("contactsactivity".equals(localObject)) {
					this.comePage = "contactsactivity";
				}
			}
		}

		if (!TextUtils.isEmpty(groupId)) {
			showDialog(5);
		} else {
			// With no group id, a new one is generated at once so that later invitations and
			// conversation entries have a key.
			this.getApplicationContext();
			IdGenerator.getInstance();
			final String localIdentGenerator = String
					.valueOf(IdGenerator.generateId());
			this.newGroupId = (localIdentGenerator + "@groupchat." + "im.example");
		}

		RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.editmygroup_title_layout);
		// The title bar height is 65 scaled by density / 1.5. At density 2.0 this is 65 × 1.333,
		// truncated to 86 px.
		double scale = GlobalState.density / 1.5D;
		ViewGroup.LayoutParams layout = titleLayout.getLayoutParams();
		int height = (int) (65D * scale);
		layout.height = height;
		titleLayout.setLayoutParams(layout);
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.bg_bar_top);
		BitmapDrawable localBitmapDrawable = new BitmapDrawable(bitmap);
		localBitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT,
				Shader.TileMode.REPEAT);
		localBitmapDrawable.setDither(true);
		titleLayout.setBackgroundDrawable(localBitmapDrawable);
		this.gridView = ((GridView) findViewById(R.id.gridview));
		this.gridView.setOnItemClickListener(this);
		this.nameCountView = ((TextView) findViewById(R.id.editmygroup_name_num));
		this.nameCountView.setText("20");
		nameCountView.setVisibility(View.GONE);
		this.memberCountView = ((TextView) findViewById(R.id.editmygroup_memeber_count));
		this.nameEdit = ((EditText) findViewById(R.id.editmygroup_name_edit));
		this.nameEdit.setCursorVisible(false);
		this.nameEdit.addTextChangedListener(this);
		this.button = ((TextView) findViewById(R.id.icon_edit_my_group));
		this.button.setOnClickListener(this);
		button.setEnabled(false);

		// Names longer than 20 characters are cut to the first 20 for display. originalName is
		// read after this, so the cut alone does not count as an edit.
		if ((this.roomName != null) && (20 < this.roomName.length())) {
			this.nameEdit.setText(roomName.subSequence(0, 20));
		} else {
			this.nameEdit.setText(this.roomName);
		}

		if (TextUtils.isEmpty(this.roomName)) {
			((TextView) findViewById(R.id.editmygroup_title))
					.setText(R.string.group_create);
			nameCountView.setVisibility(View.VISIBLE);
			nameEdit.setCursorVisible(true);
			nameEdit.setEnabled(true);
		}

		this.originalName = this.nameEdit.getText().toString();
		// Each of these registrations is undone in onDestroy or onBeforeExit; a skipped removal
		// would leave this activity held by the listeners.
		GroupChatImpl.getInstance().addListener(this);
		ContactManagerImpl.getInstance().addListener(this);
		AvatarCache.getInstance(appContext).addListener((AvatarListener) this);
		new EditGroupTask(this).execute((Boolean[]) null);
	}

	@Override
	protected void onDestroy() {
		GroupChatImpl.getInstance().removeListener(this);
		ContactManagerImpl.getInstance().removeListener(this);
		onBeforeExit();
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position,
			long id) {
		// Tapping the placeholder opens the contact picker unless 50 real members are already
		// present. At exactly 50, this blocks further picking while onClick still allows saving.
		if (((AvatarInfo) this.members.get(position)).scale == 0) {
			if (50 <= (members.size()-1)) {
				Toast.makeText(this, getString(R.string.max_member_num_text,Integer.valueOf(50)),Toast.LENGTH_SHORT).show();
			}else{
				Bundle localBundle = new Bundle();
				// The picker receives the ids already shown plus group context, with request code
				// 3; its picks come back through GlobalState.pendingList.
				localBundle.putStringArrayList("solnora_id", solnoraIds);
				localBundle.putInt("owner_num", solnoraIds.size());
				localBundle.putString("come_page", "multichat_page");
				localBundle.putString("group_id", groupId);
				localBundle.putString("room_name", this.roomName);
				launchActivity(ContactsActivity.class, localBundle, true, 3, false);
			}
		} else {
			// Any other cell opens the contact card for that member's id.
			String contactId = ((AvatarInfo) members.get(position)).description;
			Bundle localBundle = new Bundle();
			localBundle.putString("solnoraId", contactId);
			Intent localIntent = new Intent();
			localIntent.putExtras(localBundle);
			localIntent.setClass(this, ContactCardActivity.class);
			startActivity(localIntent);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On Back, confirmation is asked only when there are unsaved picks or an
		// edited name.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& ((pendingMembers.size() > 0) || !originalName.equals(nameEdit.getText().toString()))) {
			SolnoraDialogBuilder localAlertDialog = new SolnoraDialogBuilder(this);
			localAlertDialog.setTitleRes(R.string.dialog_title);
			localAlertDialog.setMessage(getString(R.string.editmygroupsavenot));
			localAlertDialog.setPositiveButton(
					getString(R.string.business_ok),
					new FinishClickListener(this));
			localAlertDialog
					.setNegativeButton(
							getString(R.string.business_cancel),
							new CancelClickListener(this));
			localAlertDialog.create().show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			// Item 1 toggles this group in GlobalState.sendingList and stores the matching scope
			// on its conversation: 0 when removed, 1 when added.
			if ((GlobalState.sendingList != null) && (groupId != null)) {
				SessionItem sessionItem = ConversationManager.getInstance(appContext).findItem(groupId);

				if (GlobalState.sendingList.contains(groupId)) {
					GlobalState.sendingList.remove(groupId);

					sessionItem.scope = 0;
					ConversationManager.getInstance(appContext).update(sessionItem);
				} else {
					GlobalState.sendingList.add(groupId);

					sessionItem.scope = 1;
					ConversationManager.getInstance(appContext).update(sessionItem);
				}
			}
			break;
		case 2:
			// Item 2 asks for confirmation before ConnectCheckClickListener handles leaving the
			// group.
			new SolnoraDialogBuilder(this)
					.setTitleRes(R.string.dialog_title)
					.setMessageRes(R.string.member_leave_chat_dialog_message)
					.setPositiveButtonRes(R.string.business_ok,
							new ConnectCheckClickListener(this))
					.setNegativeButtonRes(R.string.business_cancel,
							new NoOpClickListener(this))
					.create().show();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt on every open, and only an existing group gets items. Item 1's title
		// depends on whether the group is currently in sendingList.
		menu.clear();

		if (!TextUtils.isEmpty(groupId)) {
			if (GlobalState.sendingList != null) {
				if (GlobalState.sendingList.contains(groupId)) {
					menu.add(1, 1, 1, R.string.member_open)
							.setIcon(R.drawable.icon_meun_closed_news_remind);
				} else {
					menu.add(1, 1, 1, R.string.member_close)
							.setIcon(R.drawable.icon_meun_closed_news_remind);
				}
			}

			menu.add(1, 2, 2, R.string.member_leave).
			setIcon(R.drawable.icon_leave_talk_menu);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Shows the characters left out of 20, e.g. "Team" leaves 16, and keeps roomName equal to
		// the field so onClick validates the current text.
		int tmp = nameEdit.getText().toString().length();
		nameCountView.setText(String.valueOf(20 - tmp));
		this.roomName = nameEdit.getText().toString();
	}
}
