/*
 * Shows the user's friend entries read from CardStore and opens chats, options dialogs and contact
 * creation from them. On the first visit, MaybeFriendLoadTask loads the list in the background
 * behind a progress dialog; later visits load it directly on the UI thread. Every load replaces
 * friendList and posts MAIN_MESSAGE_LIST_LOADED to MaybeFriendHandler, which onCreate registers in
 * HandlerRegistry slot 1 and onDestroy unregisters. The static helpers let separate listener, task
 * and handler classes drive the card-loading dialog, the timeout task and the loaded flag, all
 * held in this activity's fields. When AddContactActivity returns OK, the contact is added to the
 * roster and MAIN_MESSAGE_ADD_CONTACT_COMPLETE is posted.
 */
package com.huawei.hotalk.ui.homepage.friend;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.contactedit.ui.AddContactActivity;
import com.huawei.hotalk.handler.HandlerRegistry;
import com.huawei.hotalk.iflayer.base.RequestState;
import com.huawei.hotalk.iflayer.base.ResultCallback;
import com.huawei.hotalk.iflayer.roster.RosterWorker;
import com.huawei.hotalk.iflayer.contact.ContactManagerImpl;
import com.huawei.hotalk.logic.card.CardStore;
import com.huawei.hotalk.logic.contact.Callback;
import com.huawei.hotalk.logic.contact.LocalContactCache;
import com.huawei.hotalk.logic.model.ContactSortKey;
import com.huawei.hotalk.logic.model.ProfileInfo;
import com.huawei.hotalk.ui.SolnoraActivity;
import com.huawei.hotalk.ui.alertdialog.SolnoraDialog;
import com.huawei.hotalk.ui.alertdialog.SolnoraDialogBuilder;
import com.huawei.hotalk.util.CommonUtil;
import com.huawei.hotalk.util.StringUtil;

import java.util.ArrayList;
import java.util.TimerTask;

public class MaybeFriendActivity extends SolnoraActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemSelectedListener, ResultCallback, Callback{
	private RelativeLayout titleLayout;
	private TextView titleText = null;
	private ListView listView = null;
	View noFriendLayout = null;
	/**
	 * Raw list of ContactSortKey, indexed by the row id in both click handlers; each load replaces
	 * the whole list rather than editing it.
	 */
	ArrayList friendList = new ArrayList();
	ProgressDialog loadingDialog;
	MaybeFriendAdapter adapter;
	ContactSortKey selectedContact = null;
	MaybeFriendHandler handler = new MaybeFriendHandler(this);
	ProgressDialog cardLoadingDialog;
	ProfileInfo contactInfo = null;
	/**
	 * Set to false while a card-loading dialog is up and back to true through markLoaded.
	 */
	boolean loaded = true;
	/**
	 * Pending card-load timeout on GlobalState.timer; null until the first card lookup schedules
	 * one.
	 */
	TimerTask timeoutTask = null;
	TextView noText = null;
	TextView emptyNoteText = null;
	
	private int maxRetry = 6;
	
	private int pageSize = 8;

	/**
	 * Message codes posted to handler; MaybeFriendDialogListener and MaybeFriendTimeoutTask post
	 * the values 1000 and 1002 as literals, so those numbers must stay in step with these
	 * constants.
	 */
	private final int MAIN_MESSAGE_LIST_LOADED = 3;
	private final int MAIN_MESSAGE_CONTACT_FOUND = 1000;
	private final int MAIN_MESSAGE_CARD_LOADED = 1001;
	private final int MAIN_MESSAGE_CARD_TIMEOUT = 1002;
	SolnoraDialog itemDialog = null;

	/**
	 * Dismisses only when a card dialog was created and is still visible, so onDestroy can call
	 * this even if no card was ever requested.
	 */
	static void dismissCardLoading(MaybeFriendActivity activity) {
		if (activity.cardLoadingDialog != null && activity.cardLoadingDialog.isShowing()) {
			activity.cardLoadingDialog.dismiss();
		}
	}

	/**
	 * The contact is stored before the message is posted, so the handler finds selectedContact
	 * already set when it runs.
	 */
	static void onCardLoaded(MaybeFriendActivity activity, ContactSortKey contact) {
		activity.selectedContact = contact;
		activity.handler.sendMessage(activity.handler.obtainMessage(activity.MAIN_MESSAGE_CARD_LOADED));
	}

	static void openActivity(MaybeFriendActivity activity, Class cls, Bundle bundle) {
		activity.launchActivity(cls, bundle, false, 0, false);
	}

	/**
	 * Stops a pending timeout so it cannot post MAIN_MESSAGE_CARD_TIMEOUT after the activity is
	 * torn down; does nothing if no timeout was scheduled.
	 */
	static void cancelTimeout(MaybeFriendActivity activity) {
		if (activity.timeoutTask != null && !activity.timeoutTask.cancel()) {
			activity.timeoutTask.cancel();
		}
	}

	static void markLoaded(MaybeFriendActivity activity) {
		activity.loaded = true;
	}

	/**
	 * Clears loaded first; the dialog can be cancelled by the user, and MaybeFriendCancelListener
	 * handles that cancel.
	 */
	static void showCardLoading(MaybeFriendActivity activity) {
		activity.loaded = false;
		activity.cardLoadingDialog = new ProgressDialog(activity);
		activity.cardLoadingDialog.setCancelable(true);
		activity.cardLoadingDialog.setOnCancelListener(new MaybeFriendCancelListener(activity));
		activity.cardLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		activity.cardLoadingDialog.setMessage(activity.getResources().getString(R.string.card_load_message));
		activity.cardLoadingDialog.show();
	}

	/**
	 * Runs both on the UI thread and inside MaybeFriendLoadTask.doInBackground; the list is
	 * assigned first and the message posted after, so the handler's refresh sees the new list.
	 */
	final void loadFriends() {
		friendList = queryFriends();
		handler.sendMessage(handler.obtainMessage(MAIN_MESSAGE_LIST_LOADED));
	}

	/**
	 * Static, so it takes GlobalState.currentActivity as the CardStore context rather than this
	 * activity.
	 */
	final static ArrayList queryFriends() {
		CardStore cs = CardStore.getInstance(GlobalState.currentActivity);
		return cs.getFriendList();
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_main_new);
		LocalContactCache.getInstance(this).addListener(this);
		ContactManagerImpl.getInstance().addListener(this);
		// Each registration here is undone in onDestroy; slot 1 is the key other code uses to
		// reach this handler.
		HandlerRegistry.register(1, handler);
		titleText = (TextView) findViewById(R.id.title_text);
		titleText.setText(R.string.maybe_friend);
		
		titleLayout = (RelativeLayout) findViewById(R.id.title_layout);
		// The bar height scales with density relative to 1.5: density 1.5 gives 65 px, and density
		// 2.0 gives 65 × 1.333 = 86.67, which the int cast truncates to 86.
		final double scale = GlobalState.density / 1.5;
		ViewGroup.LayoutParams params = titleLayout.getLayoutParams();
		params.height = (int) (65.0 * scale);
		titleLayout.setLayoutParams(params);
		Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.bg_bar_top);
		BitmapDrawable bitmapDrawable = new BitmapDrawable(b);
		// Repeating in both directions tiles the bar image across the whole title area.
		bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		bitmapDrawable.setDither(true);
		titleLayout.setBackgroundDrawable(bitmapDrawable);
		
		listView = (ListView) findViewById(R.id.mlistview);
		noFriendLayout = findViewById(R.id.maybe_no_layout);
		noText = (TextView) findViewById(R.id.maybe_no_text);
		emptyNoteText = (TextView)findViewById(R.id.friend_empty_note_text);
		emptyNoteText.setOnClickListener(this);
		adapter = new MaybeFriendAdapter(this, this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		listView.setOnItemSelectedListener(this);

		// Only the first visit shows dialog 10000326 and loads asynchronously; the global flag is
		// cleared so later visits call loadFriends synchronously.
		if (GlobalState.maybeFriendFirstLoad) {
			loadingDialog = (ProgressDialog) onCreateDialog(10000326);
			loadingDialog.show();
			new MaybeFriendLoadTask(this).execute((Void[]) null);
			GlobalState.maybeFriendFirstLoad = false;
		} else
			loadFriends();
	}

	protected void onDestroy() {
		super.onDestroy();
		LocalContactCache.getInstance(this).removeListener(this);
		HandlerRegistry.unregister(1);
		// cancel rather than dismiss, so any cancel listener on the loading dialog runs as well.
		if(loadingDialog != null && loadingDialog.isShowing()){
			loadingDialog.cancel();
		}
		dismissCardLoading(this);
		cancelTimeout(this);
		ContactManagerImpl.getInstance().removeListener(this);
	}

	public void onItemClick(AdapterView parent, View v, int position, long id) {
		// A negative id marks a row with no backing entry; any other id is used directly as an
		// index into friendList, so adapter ids must match list indices.
		if (id < 0L)
			return;
		final ContactSortKey friend = (ContactSortKey) friendList.get((int) id);
		if (friend != null) {
			String contactId = friend.email;
			Bundle bundle = new Bundle();
			// The entry's email serves as the chat id, and phone is passed explicitly as null.
			bundle.putString("solnora_id", contactId);
			bundle.putString("phone", null);
			launchActivity(com.huawei.hotalk.ui.chat.singleChat.SingleChatActivity.class, bundle, false, 0, false);
		}
	}
	
	public boolean onItemLongClick(AdapterView parent, View v, int position,  long id) {
		// Returning true for the -1 row, as for all others, consumes the long press so onItemClick
		// does not also fire.
		if (id == -1) {
			return true;
		}
		ContactSortKey ck = (ContactSortKey) friendList.get((int) id);
		new SolnoraDialogBuilder(GlobalState.currentActivity).setTitle(CommonUtil.getDisplayName(ck.displayName, ck.email))
							.setItems(R.array.maybefriend_long_select_hot,
							new MaybeFriendConfirmListener(this, ck)).create().show();
		return true;
	}

	public void onItemSelected(AdapterView adapterview, View view, int position, long id) {		
	}

	public void onNothingSelected(AdapterView adapterview) {
	}

	/**
	 * Starts false, so the onResume that follows onCreate does not load a second time.
	 */
	private boolean needsRefresh = false;

	protected void onPause() {
		super.onPause();
		CardStore cs = CardStore.getInstance(appContext);
		// Writes the card store out before leaving, and the flag makes the next onResume reload
		// the list from it.
		cs.flush();
		needsRefresh = true;
	}

	public void onResume() {
		super.onResume();
		if (needsRefresh) {
			loadFriends();
			needsRefresh = false;
		}
		// A login state of -1 only shows a toast; the screen stays open.
		if (-1 == CommonUtil.getLoginState(appContext)) {	
			Toast.makeText(this, getResources().getString(R.string.not_yanzheng), Toast.LENGTH_SHORT).show();
		}
	}

	public final void addContact() {
		final Intent intent = new Intent(Intent.ACTION_INSERT,
				Uri.withAppendedPath(Uri.parse("content://com.android.contacts"), "contacts"));
		// Each setType call replaces the one before, so raw_contact is the type that remains on
		// the intent.
		intent.setType("vnd.android.cursor.dir/person");
		intent.setType("vnd.android.cursor.dir/contact");
		intent.setType("vnd.android.cursor.dir/raw_contact");
		// Nothing is launched without contactInfo; for each field, null and empty strings are both
		// skipped, the phone is normalised and tagged mobile, and the email is tagged home.
		if (contactInfo != null) {
			if (contactInfo.phone != null && !"".equals(contactInfo.phone)) {
				String phone = StringUtil.normalizePhone(contactInfo.phone);
				intent.putExtra("phone_type", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
				intent.putExtra("phone", phone);
			}
			if (contactInfo.email != null && !"".equals(contactInfo.email)) {
				intent.putExtra("email_type", ContactsContract.CommonDataKinds.Email.TYPE_HOME);
				intent.putExtra("email", contactInfo.email);
			}
			if (contactInfo.nickName != null && !"".equals(contactInfo.nickName)) {
				intent.putExtra("name", contactInfo.nickName);
			}
			// setClass routes the intent to AddContactActivity, and the result returns to
			// onActivityResult under MAIN_REQUEST_ADDCONTACT.
			intent.setClass(appContext, AddContactActivity.class);
			startActivityForResult(intent, MAIN_REQUEST_ADDCONTACT);
		}
	}

	private final int MAIN_REQUEST_ADDCONTACT = 1004;
	
	public final void onResult(int resultCode, RequestState state) {
		// Only a RosterWorker in state 2 that reports resultCode 0 and has a listener forwards
		// message 147, which carries that listener as its object.
		if (state != null && state instanceof RosterWorker) {
			final RosterWorker rosterWorker = (RosterWorker) state;
			switch (state.getState()) {
			case 2:
				if (resultCode == 0) {
					if (rosterWorker.listener != null) {
						handler.sendMessage(handler.obtainMessage(
								147, rosterWorker.listener));
					}
				}
				break;
			default:
				break;
			}
		}

	}
	public final void onComplete() {
		// Message 8 is posted so the contact-change work runs on the handler rather than on the
		// caller's thread.
		handler.sendMessage(handler.obtainMessage(8));
	}
	private final int MAIN_MESSAGE_ADD_CONTACT_COMPLETE = 1003;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case MAIN_REQUEST_ADDCONTACT:
				// Relies on contactInfo still holding the contact that addContact used;
				// String.valueOf turns a null jabberId into the text "null" before "@im.example"
				// is appended.
				final String solnoraId = contactInfo.jabberId;
				final String displayname = contactInfo.nickName;
				ContactManagerImpl.getInstance().addContactWithName(new StringBuilder(String.valueOf(solnoraId)).append("@").append("im.example").toString(), displayname);
				handler.sendEmptyMessage(MAIN_MESSAGE_ADD_CONTACT_COMPLETE);
				break;
			}
		}
	}
	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		switch(viewId){
		// The empty-list note opens ContactsActivity and tags the visit with come_page =
		// findfriend_page.
		case R.id.friend_empty_note_text:
			Bundle bundle = new Bundle();
			bundle.putString("come_page", "findfriend_page");
			launchActivity(ContactsActivity.class, bundle, false, 0, false);
			break;
		}

	}

}
