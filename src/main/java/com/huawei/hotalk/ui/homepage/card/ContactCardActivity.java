/*
 * Shows a card for one contact and lets the user chat, call, invite, edit, add or group it.
 * onCreate reads the intent extras and finds the views, then loadContact resolves a ContactRecord
 * from the local cache or asks the server for it, and updateView rebuilds the phone, email,
 * signature and group rows and the title buttons from that record. Server replies arrive through
 * onResult and onComplete, which hand work to handler as messages. The listener classes of this
 * package receive the activity and work on its package-visible fields, such as contact, solnoraId,
 * groups and selectedGroups, and on its static helpers. loadContact must run only after the views
 * are found, because updateView writes to them directly.
 */
package com.huawei.hotalk.ui.homepage.card;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvitro.android.util.log.Logger;
import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.settings.XmppConnectionManager;
import com.huawei.hotalk.contactedit.ui.EditContactActivity;
import com.huawei.hotalk.handler.HandlerRegistry;
import com.huawei.hotalk.iflayer.roster.RosterWorker;
import com.huawei.hotalk.iflayer.contact.ContactManagerImpl;
import com.huawei.hotalk.iflayer.base.RequestState;
import com.huawei.hotalk.iflayer.base.ResultCallback;
import com.huawei.hotalk.logic.avatar.AvatarCache;
import com.huawei.hotalk.logic.contact.Callback;
import com.huawei.hotalk.logic.contact.LocalContactCache;
import com.huawei.hotalk.logic.contact.group.ContactGroupManager;
import com.huawei.hotalk.logic.contact.group.GroupInfo;
import com.huawei.hotalk.logic.pinyin.ContactInfoManager;
import com.huawei.hotalk.logic.model.ContactRecord;
import com.huawei.hotalk.logic.model.ContactSortKey;
import com.huawei.hotalk.ui.SolnoraActivity;
import com.huawei.hotalk.ui.chat.singleChat.SingleChatActivity;
import com.huawei.hotalk.ui.message.NewMessageActivity;
import com.huawei.hotalk.ui.alertdialog.SolnoraDialogBuilder;
import com.huawei.hotalk.util.ImageAlternateButton;
import com.huawei.hotalk.util.StringUtil;
import com.welvelix.com.solnora.packet.probePresenceState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TimerTask;

/**
 * Card for one contact. The contact is looked up locally by contact id, phone or solnora id, and
 * otherwise requested remotely. In onCreate it registers with ContactManagerImpl and in
 * HandlerRegistry.slot15, and onDestroy undoes both. The LocalContactCache listener is held
 * only between onResume and onPause.
 */
public class ContactCardActivity extends SolnoraActivity implements View.OnClickListener, ResultCallback, Callback {
	
	String logTag = "ContactCardActivity";
	/**
	 * Stays -1 or 0 when the caller gave no id, and loadContact looks a contact up by id only when
	 * it is above 0. updateView overwrites it with contact.hash for a saved contact, and the edit
	 * URI and the delete menu item depend on it.
	 */
	int contactId = -1;
	ContactRecord contact = null;
	private Button inviteButton;
	private ImageAlternateButton editButton, titleAddButton;
	private TextView nameView;
	TextView onlineView;
	private ImageView headImage;
	private Button addContactButton;
	probePresenceState presenceState = null;
	TextView signatureView;
	/**
	 * Comes from the extras, but loadContact may fill it from the phone or from the contact's
	 * aliases. onResult compares it with the worker's contactId to accept presence replies.
	 */
	String solnoraId = null;
	private String smsPhone = null;
	private String contactName = null;
	/**
	 * Starts with one empty slot so that a single sendVcard number can be written to index 0. A
	 * comma-separated list replaces the whole array.
	 */
	private String[] phones = new String[] { "" };
	ProgressDialog progressDialog;
	private boolean isSolnoraUser;
	String[] groupNames;
	/**
	 * Names of the groups the contact belongs to. updateView adds them without duplicates, and
	 * showGroupChooser uses them to pre-check entries. It is cleared only when the contact has no
	 * groups.
	 */
	ArrayList selectedGroups = new ArrayList();
	/**
	 * Names from groupManager, or an empty list when the cache has no group source. That empty
	 * list makes showGroupChooser show a toast instead of a dialog.
	 */
	ArrayList groups;
	private ContactGroupManager groupManager;
	private Bitmap avatar = null;
	public Handler handler = new ContactCardHandler(this);
	private boolean isLocal = false;
	String fromSource = null;
	private String comePage = null;
	Set phoneNumbers = null;
	private Set emails = null;
	private LinearLayout addLayout = null;
	private LinearLayout inviteSolnoraLayout = null;
	/**
	 * Scheduled by loadContact after a remote add request, and cancelled before a new one is
	 * scheduled and in onDestroy.
	 */
	private TimerTask timeoutTask = null;
	private final int maxRetries = 2;
	private LinearLayout contactCardLayout = null;
	private LinearLayout signatureBirthdayLayout = null;
	private Bundle extras;
	private RelativeLayout titleLayout;
	/**
	 * Request code that onActivityResult matches to dispatch message 146 for the current solnora
	 * id.
	 */
	private final int editRequestCode = 1000;

	/**
	 * One row per number. The solnora icon appears only when that number has a solnora id. A null
	 * image leaves the row without one.
	 */
	private ListAdapter buildAdapter(ContactRecord contact, String[] options) {
		// Each row is a map whose "ItemManager" and "ImageManager" keys bind to the matching view
		// ids in alertdialog_list_item. For example, options {"123","456"}, where only "456" has
		// an alias, give two rows with the icon on the second only.
		ArrayList list = new ArrayList();
		for (int i = 0; i < options.length; i++) {
			HashMap item = new HashMap();
			String nickName = (String) contact.aliases.get(options[i]);
			item.put("ItemManager", options[i]);
			if (nickName == null) {
				item.put("ImageManager", null);
			} else {
				item.put("ImageManager", R.drawable.solnora_icon_in_contact_list);
			}
			list.add(item);
		}
		return new SimpleAdapter(this, list,R.layout.alertdialog_list_item, new String[] { "ItemManager", "ImageManager" }, new int[] { R.id.ItemManager, R.id.ImageManager });
	}

	final void cancelTimeout() {
		if (timeoutTask != null && !timeoutTask.cancel()) {
			timeoutTask.cancel();
		}
	}

	// Used by the click listeners of this package to open a single chat.
	static void openSingleChat(ContactCardActivity activity, String solnoraId, String phone) {
		// The chat screen gets the id and the number under the keys "solnora_id" and "phone".
		Bundle bundle = new Bundle();
		bundle.putString("solnora_id", solnoraId);
		bundle.putString("phone", phone);
		activity.launchActivity(SingleChatActivity.class, bundle, false, 0, false);
	}

	private static void sendToSolnoraId(String solnoraId, String nickName) {
		// Adds the id to the roster under the given nickname. The full address is built from the
		// id plus a fixed server suffix, as in every other request here.
		ContactManagerImpl contactMgr = ContactManagerImpl.getInstance();
		contactMgr.addContactWithName(solnoraId + "@" + "im.example",nickName);
	}

	/**
	 * Resolves the contact and then always calls updateView. A "sendVcard" caller passes numbers
	 * in smsPhone. Otherwise the order is contact id, then smsPhone, then solnoraId, then a remote
	 * add request. Any exception is logged and the view is still built from whatever contact
	 * holds.
	 */
	final void loadContact() {
		try {
			// Each call starts from no record, so a record from an earlier call cannot bypass the
			// lookups below.
			if (contact != null) {
				contact = null;
			}
			// A "sendVcard" caller may pass several numbers, and the card shows the first one that
			// matches a stored contact.
			if (comePage != null && "sendVcard".equals(comePage)) {
				if (smsPhone != null && !"".equals(smsPhone)) {
					// For example, "123,456" gives phones {"123","456"}, and "123" gives {"123"}.
					// A null or empty smsPhone leaves the array as it was.
					if (smsPhone.contains(",")) {
						phones = smsPhone.split(",");
					} else {
						phones[0] = smsPhone;
					}
				}
				if (phones != null) {
					for (int i = 0; i < phones.length; i++) {
						// The first number that resolves wins. Once found, every passed number is
						// merged into that record's aliases, and the break stops further lookups.
						contact = LocalContactCache.getInstance(this).findContactOrRemote(phones[i]);
						if (contact != null) {
							for (int j = 0; j < phones.length; j++) {
								String searchPhone = ContactInfoManager.getInstance(ContactCardActivity.this).getSolnoraIdByPhone(phones[j]);
								// A number with a solnora id marks the card as a solnora user. A
								// number without one is still stored with a null alias, so it is
								// listed.
								if (searchPhone != null) {
									isSolnoraUser = true;
									contact.changed = true;
								}
								contact.aliases.put(phones[j], searchPhone);
							}
							break;
						}
					}
					// No number matched, so a fresh record is built from the passed name, with
					// every number as an alias.
					if (contact == null) {
						contact = new ContactRecord();
						if (contactName != null) {
							contact.nickname = contactName;
						}
						for (int j = 0; j < phones.length; j++) {
							String searchPhone = ContactInfoManager.getInstance(ContactCardActivity.this).getSolnoraIdByPhone(phones[j]);
							if (searchPhone != null) {
								isSolnoraUser = true;
								contact.changed = true;
							}
							contact.aliases.put(phones[j], searchPhone);
						}
					}
				}
			} else {
				// Lookup by contact id comes first, and a hit marks the card as local.
				if (contactId > 0) {
					Logger.log(logTag, "Get Contact by contact_id "+ contactId);
					contact = LocalContactCache.getInstance(appContext).findContactById(contactId);
					// When the id no longer resolves and there is no phone to fall back on, the
					// card closes. The return also skips updateView.
					if (contact == null && smsPhone == null) {
						String text = getResources().getString(R.string.contact_deleted);
						Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
						finish();
						return;
					}
					isLocal = true;
				}
				// The fallbacks run in order: phone, then solnora id. Each runs only while contact
				// is still null.
				if (contact == null) {
					Logger.log(logTag, "Get Contact by smsphone " + smsPhone);
					contact = LocalContactCache.getInstance(appContext).findContactOrRemote(smsPhone);
				}
				if (contact == null) {
					Logger.log(logTag, "Get Contact by solnoraId " + solnoraId);
					contact = LocalContactCache.getInstance(appContext).findContactBySolnoraId(solnoraId);
				}
				if (contact == null) {
					Logger.log(logTag, "\u67e5Vcard");
					// The solnora id is derived from the phone only when the caller passed none.
					if (solnoraId == null) {
						solnoraId = ContactInfoManager.getInstance(this).getSolnoraIdByPhone(smsPhone);
					}
					// Without a solnora id there is nothing to ask the server for, so the card is
					// built from the bare record below.
					if (solnoraId != null) {
						XmppConnectionManager mgr = XmppConnectionManager.getInstance();
						boolean isConnected = mgr.isConnected();
						if (isConnected) {
							// The spinner is created only once, so repeated loads do not stack
							// dialogs. dismissProgressDialog closes it later.
							if (progressDialog == null) {
								progressDialog = new ProgressDialog(this);
								progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
								progressDialog.setMessage(getResources().getString(R.string.card_load_message));
								progressDialog.show();
							}
							String jid = solnoraId + "@" + "im.example";
							ContactManagerImpl.getInstance().addContact(jid);
							// Any earlier timeout is cancelled before a new one is scheduled with
							// the global timer and delay, so only one timeout task is pending.
							cancelTimeout();
							timeoutTask = new DelayedMessageTask(this);
							GlobalState.timer.schedule(timeoutTask,
									GlobalState.timeoutMillis);
						} else {
							// While offline nothing is requested. contact stays null, and the
							// phone-only record below is used when there is a phone.
							Toast.makeText(this,getResources().getString(R.string.internet_tag),Toast.LENGTH_SHORT).show();
						}
					}
				}
				// Still nothing found, so a bare record keeps the phone as its only alias with no
				// solnora id, and the card can show the number.
				if (contact == null && smsPhone != null) {
					contact = new ContactRecord();
					contact.aliases.put(smsPhone, null);
				}
			}
			// With no solnora id known, the first non-blank alias is queried. solnoraId keeps the
			// last alias read, so it can end null or blank when no number has one.
			if (solnoraId == null || "".equals(solnoraId)) {
				if (contact != null) {
					Set key = contact.aliases.keySet();
					Iterator it = key.iterator();
					while (it.hasNext()) {
						String phone = (String) it.next();
						solnoraId = (String) contact.aliases.get(phone);
						if (solnoraId != null && !solnoraId.trim().equals("")) {
							ContactManagerImpl contactMgr = ContactManagerImpl.getInstance();
							contactMgr.queryContact(solnoraId + "@" + "im.example");
							break;
						}
					}
				}
			} else {
				// With an id already known, the server is queried directly and the aliases are not
				// scanned.
				ContactManagerImpl contactMgr = ContactManagerImpl.getInstance();
				contactMgr.queryContact(solnoraId + "@" + "im.example");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.log(logTag, "error");
		}
		Logger.log(logTag, "LocalContact " + contact);
		updateView();
	}

	/**
	 * Builds the card from contact. The buttons follow four states made of "saved" (hash > 0) and
	 * "has solnora id":
	 */
	final void updateView() {
		if (contact != null) {

			// Phone numbers are the alias keys. The emails come from contact.numbers, and a null
			// value there means no email rows.
			phoneNumbers = contact.aliases.keySet();
			emails = contact.numbers;

			// Saved and with a solnora id: the add and invite rows are hidden, edit is enabled,
			// and contactId takes the record's hash.
			if (contact.hash > 0 && solnoraId != null && !"".equals(solnoraId)) {
				isLocal = true;
				addLayout.setVisibility(View.GONE);
				inviteSolnoraLayout.setVisibility(View.GONE);
				titleAddButton.setVisibility(View.GONE);
				editButton.setVisibility(View.VISIBLE);
				editButton.setBackgroundResource(R.drawable.edit_card_selector);
				editButton.setEnabled(true);
				contactId = contact.hash;
			} else if (contact.hash <= 0 && (solnoraId == null || "".equals(solnoraId))) {
				isLocal = false;
				addLayout.setVisibility(View.INVISIBLE);
				inviteSolnoraLayout.setVisibility(View.VISIBLE);
				editButton.setVisibility(View.GONE);
				titleAddButton.setVisibility(View.VISIBLE);
			} else if (contact.hash <= 0 && solnoraId != null && !"".equals(solnoraId)) {
				isLocal = false;
				addLayout.setVisibility(View.VISIBLE);
				inviteSolnoraLayout.setVisibility(View.GONE);
				titleAddButton.setVisibility(View.GONE);
				editButton.setVisibility(View.VISIBLE);
				editButton.setBackgroundResource(R.drawable.icon_top_bar_edit_hh);
				editButton.setEnabled(false);
			}else if (contact.hash > 0 && (solnoraId == null || "".equals(solnoraId))) {
				isLocal = true;
				addLayout.setVisibility(View.INVISIBLE);
				inviteSolnoraLayout.setVisibility(View.VISIBLE);
				titleAddButton.setVisibility(View.GONE);
				editButton.setVisibility(View.VISIBLE);
				editButton.setBackgroundResource(R.drawable.edit_card_selector);
				editButton.setEnabled(true);
				contactId = contact.hash;
			}
			
			if (contact.nickname != null && !"".equals(contact.nickname)) {
				nameView.setText(contact.nickname);
			} else {
				// With no nickname, the first phone key stands in as the name, so this branch
				// expects at least one alias.
				nameView.setText(phoneNumbers.toArray()[0].toString());
			}
			// Rows are rebuilt from scratch, so a repeated updateView does not duplicate them.
			contactCardLayout.removeAllViews();
			
			if (phoneNumbers != null && phoneNumbers.size() > 0) {
				int phoneSize = phoneNumbers.size();
				for (int i = 0; i < phoneSize; i++) {
					final String phoneNumber = phoneNumbers.toArray()[i].toString();
					View listItem;
					RelativeLayout container = null;
					LinearLayout sendMessage = null;
					View divider;
					final String normalNumber = StringUtil.normalize(phoneNumber);
					final String stringSms = StringUtil.normalize(smsPhone);
					final String nickname = (String) contact.aliases.get(phoneNumber);
					// The first number uses the top-row layout. When it is the only row and no
					// emails follow, it gets the single-item background instead.
					if (i == 0) {
						listItem = LayoutInflater.from(this).inflate(R.layout.contactcard_item_top, contactCardLayout, false);
						sendMessage = (LinearLayout) listItem.findViewById(R.id.contactcard_sendmessage);
						if (phoneSize - 1 == 0 && emails == null) {
							container = (RelativeLayout) listItem.findViewById(R.id.contactcard_item);
							container.setBackgroundResource(R.drawable.contactcard_item_selector);
							sendMessage.setBackgroundResource(R.drawable.send_message_bg_selector);
						}
						divider = LayoutInflater.from(this).inflate(R.layout.contactcard_divider, contactCardLayout, false);
						((TextView) listItem.findViewById(R.id.contactcard_phonetag)).setText(R.string.phone);
						((TextView) listItem.findViewById(R.id.contactcard_phonenumber)).setText(phoneNumber);
						// The first row's message button uses ChatOpenSafeClickListener and a tap
						// on the row uses DialClickListener. Later rows use ChatOpenClickListener
						// and CallClickListener.
						sendMessage.setOnClickListener(new ChatOpenSafeClickListener(this,phoneNumber, stringSms, normalNumber));
						// A non-null alias means the number has a solnora id, so its flag is shown.
						if (nickname != null) {
							ImageView solnora = (ImageView) listItem.findViewById(R.id.solnora_flag);
							solnora.setVisibility(View.VISIBLE);
						}
						contactCardLayout.addView(listItem);
						// A divider follows the first row only when more phone or email rows come
						// after it.
						if (phoneSize - 1 != 0 || emails != null) {
							contactCardLayout.addView(divider);
						}
						listItem.setOnClickListener(new DialClickListener(this, phoneNumber));
					} else {
						listItem = LayoutInflater.from(this).inflate(R.layout.contactcard_item_mid, contactCardLayout, false);
						sendMessage = (LinearLayout) listItem.findViewById(R.id.contactcard_sendmessage);
						// The last number gets the bottom-row background only when no email rows
						// follow it.
						if (i == phoneSize - 1 && emails == null) {
							container = (RelativeLayout) listItem.findViewById(R.id.contactcard_item);
							container.setBackgroundResource(R.drawable.contactcard_item_bottom_selector);
							sendMessage.setBackgroundResource(R.drawable.send_message_bottom_bg_selector);
						}
						divider = LayoutInflater.from(this).inflate(R.layout.contactcard_divider, contactCardLayout, false);
						((TextView) listItem.findViewById(R.id.contactcard_phonetag)).setText(R.string.phone);
						((TextView) listItem.findViewById(R.id.contactcard_phonenumber)).setText(phoneNumber);
						sendMessage.setOnClickListener(new ChatOpenClickListener(this, phoneNumber, stringSms, normalNumber));
						if (nickname != null) {
							ImageView solnora = (ImageView) listItem.findViewById(R.id.solnora_flag);
							solnora.setVisibility(View.VISIBLE);
						}
						contactCardLayout.addView(listItem);
						// Dividers go between phone rows. For example, three numbers with no
						// emails give dividers after rows 0 and 1 only. When emails exist, the
						// next check also adds one after row 2.
						if (i != phoneSize-1) {
							contactCardLayout.addView(divider);
						}
						if (i == phoneSize - 1 && emails != null){
							contactCardLayout.addView(divider);
						}
						listItem.setOnClickListener(new CallClickListener(this, phoneNumber));
					}
				}
			}
			// Email rows have dividers between them but none after the last.
			if (emails != null) {
				int emailSize = emails.size();
				for (int i = 0; i < emailSize; i++) {
					String email = emails.toArray()[i].toString();
					View listItem = LayoutInflater.from(this).inflate(R.layout.contactcard_item_email, contactCardLayout,false);
					View divider = LayoutInflater.from(this).inflate(R.layout.contactcard_divider, contactCardLayout,false);
					((TextView) listItem.findViewById(R.id.contactcard_phonetag)).setText(R.string.email);
					((TextView) listItem.findViewById(R.id.contactcard_phonenumber)).setText(email);
					contactCardLayout.addView(listItem);
					if (i != emailSize - 1) {
						contactCardLayout.addView(divider);
					}
				}
			}
			// The signature and group section is reset on every call and hidden again below when
			// it would be empty.
			signatureBirthdayLayout.setVisibility(View.VISIBLE);
			signatureBirthdayLayout.removeAllViews();
			
			if (contact.bio != null&& !"".equals(contact.bio)) {
				View listItem = LayoutInflater.from(this).inflate(R.layout.contactcard_item_signature, contactCardLayout, false);
				signatureView = (TextView) listItem.findViewById(R.id.contactcard_info);
				View divider = LayoutInflater.from(this).inflate(R.layout.contactcard_divider, contactCardLayout, false);
				if (contact.bio != null) {
					signatureView.setText(contact.bio);
				}
				signatureBirthdayLayout.addView(listItem);
				// The divider after the signature is added only when a group row will follow,
				// which happens only for saved contacts.
				if (contact.hash > 0) {
					signatureBirthdayLayout.addView(divider);
				}
			}
			// Only saved contacts get a group row. Its background is the bottom style under a
			// signature and the single style when it stands alone.
			if (contact.hash > 0) {
				View group = LayoutInflater.from(this).inflate(R.layout.contactcard_item_signature, contactCardLayout, false);
				RelativeLayout groupLayout = (RelativeLayout) group.findViewById(R.id.contactcard_item);
				if (contact.bio != null && !"".equals(contact.bio)) {
					groupLayout.setBackgroundResource(R.drawable.contactcard_item_bottom_selector);
				} else {
					groupLayout.setBackgroundResource(R.drawable.contactcard_item_selector);
				}
				signatureView = (TextView) group.findViewById(R.id.contactcard_info);
				((TextView) group.findViewById(R.id.contactcard_phonetag)).setText(R.string.contactfenzu);
				signatureView.setTextColor(getResources().getColor(R.color.group_color));
				if (contact.groups == null) {
					signatureView.setText(R.string.weifenzu);
					selectedGroups.clear();
				} else {
					int groupSize = contact.groups.size();
					String groupNames = null;
					// Names are joined with commas. For example, groups A and B show "A,B", and
					// selectedGroups gains both without duplicates.
					if (1 != groupSize) {
						groupNames = ((GroupInfo) contact.groups.get(0)).getName();
						if (!selectedGroups.contains(groupNames))
							selectedGroups.add(groupNames);
						for (int j = 1; j < groupSize; j++) {
							String infoName = ((GroupInfo) contact.groups.get(j)).getName();
							groupNames = groupNames + "," + infoName;
							if (!selectedGroups.contains(infoName))
								selectedGroups.add(infoName);
						}
					} else {
						groupNames = ((GroupInfo) contact.groups.get(0)).getName();
						if (!selectedGroups.contains(groupNames))
							selectedGroups.add(groupNames);
					}
					signatureView.setText(groupNames);
				}
				signatureBirthdayLayout.addView(group);
				// A tap on the group row goes through ActionClickListener.
				groupLayout.setOnClickListener(new ActionClickListener(this));
			} else {
				// An unsaved contact without a signature has nothing in this section, so it is
				// hidden.
				if (contact.bio == null || "".equals(contact.bio)) {
					signatureBirthdayLayout.setVisibility(View.GONE);
				}
			}
		} else {
			// With no contact at all, the add and invite rows are hidden and edit is shown
			// disabled.
			addLayout.setVisibility(View.GONE);
			editButton.setEnabled(false);
			editButton.setBackgroundResource(R.drawable.icon_top_bar_edit_hh);
			inviteSolnoraLayout.setVisibility(View.GONE);
		}
		AvatarCache avatarCache = AvatarCache.getInstance(appContext);
		// The default avatar is used when the cache has no bitmap.
		avatar = avatarCache.getAvatar(contact);
		if (avatar == null) {
			headImage.setImageResource(R.drawable.icon_avatar_list);
		} else {
			headImage.setImageBitmap(avatar);
		}
	}

	private void showAddContactDialog() {
		final SolnoraDialogBuilder addDialog = new SolnoraDialogBuilder(this);
		addDialog.setTitle(getString(R.string.dialog_title));
		addDialog.setMessageRes(R.string.addContactCard);
		// Confirm goes to AddContactListener and cancel to ContactCardDismissListener, and both
		// receive this activity.
		addDialog.setPositiveButton(getString(R.string.business_ok), new AddContactListener(this));
		addDialog.setNegativeButton(getString(R.string.business_cancel), new ContactCardDismissListener(this));
		addDialog.create().show();
	}

	static void dismissProgressDialog(ContactCardActivity activity) {
		// Only dismisses a dialog that exists and is showing, so it can be called even when no
		// remote load started.
		if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
			activity.progressDialog.dismiss();
		}
	}

	// Shows the group list with the contact's current groups checked.
	static void showGroupChooser(ContactCardActivity activity) {
		int size = activity.groups.size();
		if (size != 0) {
			// groupNames is rebuilt on each call, so the dialog always reflects the current groups
			// list.
			activity.groupNames = new String[size];
			for (int i = 0; i < size; i++) {
				activity.groupNames[i] = (String) activity.groups.get(i);
			}
			// For example, groups {"Family","Work"} with selectedGroups {"Work"} give checked
			// {false,true}.
			boolean[] checked = new boolean[activity.groupNames.length];
			for (int i = 0; i < activity.groupNames.length; i++) {
				checked[i] = activity.selectedGroups.contains(activity.groupNames[i]);
			}
			SolnoraDialogBuilder builder = new SolnoraDialogBuilder(activity);
			builder.setTitle(activity.getString(R.string.contactcard_choose_group));
			// Both listeners get the same checked array, so the confirm listener sees the toggles
			// the user made.
			ContactMultiChoiceListener choiceListener = new ContactMultiChoiceListener(activity, checked);
			builder.setMultiChoiceItems(activity.groupNames, checked, choiceListener);
			ContactGroupConfirmListener confirmListener = new ContactGroupConfirmListener(activity, checked);
			builder.setPositiveButton(activity.getString(R.string.business_ok), confirmListener);
			builder.create().show();
			return;
		}
		activity.showToast(R.string.contactcard_no_group);
	}

	@Override
	public final void onResult(int resultCode, RequestState reqState) {
		// Only roster worker replies are handled. Other request states are ignored.
		if (reqState != null && reqState instanceof RosterWorker) {
			final RosterWorker worker = (RosterWorker) reqState;
			switch (reqState.getState()) {
			// State 2 forwards the worker's listener to handler as message 2, and only when a
			// listener is set.
			case 2: {
				RosterWorker rw = (RosterWorker) reqState;
				if (rw.listener != null) {
					Message message = new Message();
					message.what = 2;
					message.obj = rw.listener;
					handler.sendMessage(message);
				}
				break;
			}
			case 7:
				// State 7 is used only for this card's solnora id and a zero result code. The
				// presence object is reused, and the view update is left to the handler through
				// message MESSAGE_PPSTATE.
				if (solnoraId != null && worker.contactId != null) {
						if (solnoraId.equals(worker.contactId)
									&& resultCode == 0) {
							if (presenceState == null) {
								presenceState = new probePresenceState();
							}
							presenceState.psType = worker.presenceState;
							presenceState.lastStamp = worker.userName;
							handler.sendEmptyMessage(probePresenceState.MESSAGE_PPSTATE);
						}
					}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public final void onComplete() {
		// Message 3212 goes to slot15, which onCreate registers this activity's handler under and
		// onDestroy unregisters.
		Message message = new Message();
		message.what = 3212;
		HandlerRegistry.dispatch(HandlerRegistry.slot15, message);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case editRequestCode: {
			if (resultCode == Activity.RESULT_OK) {
				// Sent only for a known solnora id. The sort key carries that id in its email
				// field.
				if (solnoraId != null) {
					ContactSortKey sortkey = new ContactSortKey();
					sortkey.email = solnoraId;
					Message msg = new Message();
					msg.what = 146;
					msg.obj = sortkey;
					HandlerRegistry.dispatch(1, msg);
				}
			}
		}
			break;
		default:
			break;
		}

		// Request code 1 is the edit screen started from onClick. Result 777 closes this card as
		// well.
		if (requestCode == 1) {
			if (resultCode == 777) {
				finish();
			} else if (resultCode == Activity.RESULT_OK && null != data) {
				data.getData();
			}
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Both add buttons open the confirmation dialog and also send the roster add at once when
		// an id and a contact are known.
		case R.id.contact_list_title_add:
		case R.id.contact_title_add:
			showAddContactDialog();
			if (solnoraId != null && contact != null) {
				sendToSolnoraId(solnoraId,contact.nickname);
			}
			break;
		case R.id.contactcard_invite:
			if (contact != null) {
				// The numbers to invite are the contact's alias keys.
				final String[] optionsAll = (String[]) contact.aliases.keySet().toArray(new String[0]);
				int count = optionsAll.length;
				// With one number, the invite text goes straight to the new-message screen. With
				// several, the user first picks one from a list.
				if (count == 1) {
					String phone = optionsAll[0];
					Intent intent = new Intent();
					// The card's own intent extras are reused, and the message fields are added on
					// top of them.
					Bundle extras = getIntent().getExtras();
					extras.putString("message_name", contact.nickname);
					extras.putString("forward_text",getString(R.string.invite_firend_message));
					extras.putString("message_number", phone);
					extras.putInt("forward_type", 0);
					extras.putString("from", "contact_card");
					intent.setClass(this, NewMessageActivity.class);
					intent.putExtras(extras);
					startActivity(intent);
				} else {
					final String[] optionsSuitable = (String[]) contact.aliases.keySet().toArray(new String[0]);
					// InviteSmsChoiceListener gets the same array that built the adapter, so a
					// chosen position maps to the shown number.
					new SolnoraDialogBuilder(this).setTitleRes(R.string.card_choose_phonenumber).setAdapter(buildAdapter(contact, optionsSuitable), new InviteSmsChoiceListener(this,optionsSuitable)).create().show();
				}
			}
			break;
		case R.id.contactcard_edit:
			if (contact == null || contact.aliases == null) {
				break;
			} else {
				// Opens the edit screen on the system contact URI for contactId, and its result
				// returns under request code 1.
				Uri uri = ContentUris.withAppendedId(
						ContactsContract.Contacts.CONTENT_URI, contactId);
				Intent it = new Intent(Intent.ACTION_EDIT, uri);
				it.setClass(appContext, EditContactActivity.class);
				startActivityForResult(it, 1);
				break;
			}
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both registrations come before loadContact, so the listener and the handler are in place
		// before it sends any query. onDestroy removes both.
		ContactManagerImpl.getInstance().addListener(this);
		HandlerRegistry.register(HandlerRegistry.slot15, handler);
		setContentView(R.layout.contactcard);
		extras = getIntent().getExtras();
		if (extras != null) {
			// A missing key reads as 0, which loadContact treats as no contact id.
			contactId = extras.getInt("contact_id");
			isSolnoraUser = extras.getBoolean("isSolnoraUser");
			solnoraId = extras.getString("solnoraId");
			smsPhone = extras.getString("smsphone");
			contactName = extras.getString("name");
			fromSource = extras.getString("singlechat_from");
			comePage = extras.getString("comepage");
			Logger.log(logTag, "solnoraId: " + solnoraId);
			Logger.log(logTag, "smsphone: " + smsPhone);
			Logger.log(logTag, "contact_id: " + contactId);
			Logger.log(logTag, "isFriend: " + isSolnoraUser);
		}

		LocalContactCache.getInstance(appContext);
		// When the cache has no group source, groups becomes an empty list.
		groupManager = LocalContactCache.getSource();
		if (groupManager == null) {
			groups = new ArrayList();
		} else {
			groups = groupManager.getGroupNamesExcludingDefaults();
		}

		nameView = (TextView) findViewById(R.id.name);
		onlineView = (TextView) findViewById(R.id.online);
		headImage = (ImageView) findViewById(R.id.contactcard_headimage);
		inviteButton = (Button) findViewById(R.id.contactcard_invite);
		addLayout = (LinearLayout) findViewById(R.id.contactcard_add);
		inviteSolnoraLayout = (LinearLayout) findViewById(R.id.contactcard_invite_solnora);
		addContactButton = (Button) findViewById(R.id.contact_list_title_add);
		addContactButton.setOnClickListener(this);
		editButton = (ImageAlternateButton) findViewById(R.id.contactcard_edit);
		titleAddButton = (ImageAlternateButton) findViewById(R.id.contact_title_add);
		titleAddButton.setOnClickListener(this);
		editButton.setOnClickListener(this);
		contactCardLayout = (LinearLayout) findViewById(R.id.contactcardlayout);
		signatureBirthdayLayout = (LinearLayout) findViewById(R.id.signature_birthday);
		titleLayout = (RelativeLayout) findViewById(R.id.title_layout);
		
		// The title height is 65 scaled by density over 1.5. For example, density 1.5 gives 65
		// pixels, and density 2.0 gives 86 after the int cast.
		double width = GlobalState.density/1.5;
		ViewGroup.LayoutParams pp = titleLayout.getLayoutParams();
		pp.height = (int) (width*65);
		titleLayout.setLayoutParams(pp);
		// The top bar bitmap is tiled in both directions and dithered as the title background.
		Bitmap resourceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_bar_top);
		BitmapDrawable drawable = new BitmapDrawable(resourceBitmap);
		drawable.setTileModeXY(Shader.TileMode.REPEAT , Shader.TileMode.REPEAT);
		drawable.setDither(true);
		titleLayout.setBackgroundDrawable(drawable);
		// Known solnora users lose the invite row here. updateView may show it again for a contact
		// without a solnora id.
		if (isSolnoraUser) {
			inviteSolnoraLayout.setVisibility(View.GONE);
		} else {
			inviteButton.setOnClickListener(this);
		}
		// Runs last because updateView needs every view found above.
		loadContact();

	}

	@Override
	protected void onDestroy() {
		Logger.log(logTag, "onDestroy---");
		// Cancels the pending timeout and releases every registration from onCreate and onResume.
		// The cache listener removal repeats onPause's, in case that did not run.
		cancelTimeout();
		LocalContactCache.getInstance(appContext).removeListener(this);
		HandlerRegistry.unregister(HandlerRegistry.slot15);
		ContactManagerImpl.getInstance().removeListener(this);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Item 1 exists only when a contact is loaded. It passes the name and every alias number
		// to the new-message screen.
		case 1:
			ArrayList addresses = new ArrayList();
			addresses.addAll(contact.aliases.keySet());
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("name", contact.nickname);
			bundle.putStringArrayList("phones", addresses);
			bundle.putString("from", "contactcardactivity");
			intent.setClass(this, NewMessageActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		// Item 2 exists only when contactId is above 0. It asks for confirmation before
		// DeleteContactListener acts.
		case 2:
			SolnoraDialogBuilder builder = new SolnoraDialogBuilder(this);
			builder.setTitle(getString(R.string.dialog_title));
			builder.setMessage(getString(R.string.delete_contact));
			builder.setPositiveButton(getString(R.string.hotalkdialog_yes),new DeleteContactListener(this));
			builder.setNegativeButton(getString(R.string.hotalkdialog_no),new CancelDialogListener(this));
			builder.create().show();
			break;
		default:
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		LocalContactCache.getInstance(appContext).removeListener(this);
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The menu is rebuilt each time it is prepared, and clearing it first keeps items from
		// piling up.
		menu.clear();
		if (contact != null) {
			menu.add(0, 1, 0, R.string.vcard_send).setIcon(
					R.drawable.icon_contacts_search_menu);
		}
		if (contactId > 0) {
			menu.add(0, 2, 0, R.string.delete_string).setIcon(
					R.drawable.icon_delete_menu);
		}
		return true;
	}

	@Override
	protected void onResume() {
		// The cache listener is attached only while the card is in the foreground, matching its
		// removal in onPause.
		LocalContactCache.getInstance(appContext).addListener(this);
		super.onResume();
	}
}
