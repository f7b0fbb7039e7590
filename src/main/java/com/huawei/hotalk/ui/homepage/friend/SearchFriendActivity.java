/*
 * Lets the user search for contacts by keyword and lists the matches below an inflated search
 * header. Typing is handled by SearchTextWatcher. Results arrive in onResult as RosterWorker state
 * 6: success stores searchContacts and posts 65538, and failure shows a toast and posts
 * msgSearchFailed, both to SearchResultHandler in HandlerRegistry.searchFriendSlot. Avatar changes
 * post 1111, tapping a row opens a single chat, and the delete button clears the input and results
 * with a 500 ms debounce. onDestroy undoes the listener and handler registrations made in
 * onCreate.
 */
package com.huawei.hotalk.ui.homepage.friend;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvitro.android.util.log.Logger;
import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.handler.HandlerRegistry;
import com.huawei.hotalk.iflayer.base.RequestState;
import com.huawei.hotalk.iflayer.base.ResultCallback;
import com.huawei.hotalk.iflayer.roster.RosterWorker;
import com.huawei.hotalk.iflayer.contact.ContactManagerImpl;
import com.huawei.hotalk.logic.avatar.AvatarCache;
import com.huawei.hotalk.logic.avatar.AvatarListener;
import com.huawei.hotalk.logic.model.ContactRecord;
import com.huawei.hotalk.ui.SolnoraActivity;
import com.huawei.hotalk.ui.chat.singleChat.SingleChatActivity;
import com.welvelix.com.solnora.packet.ContactInfo;
import com.welvelix.com.solnora.packet.SearchContacts;

import java.util.ArrayList;
import java.util.TimerTask;

public class SearchFriendActivity extends SolnoraActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, ResultCallback, AvatarListener {
	EditText searchInput;
	ImageView deleteButton;
	ListView resultList;
	SearchFriendAdapter adapter;
	String lastKeyword;
	InputMethodManager inputMethodManager;
	private RelativeLayout hideSoftLayout;
	private View headerView;
	ProgressDialog searchDialog;
	SearchResultHandler handler = new SearchResultHandler(this);
	SearchContacts searchResult = null;
	/**
	 * The same list instance is handed to the adapter and indexed by row id in onItemClick.
	 */
	ArrayList contacts = new ArrayList();
	ContactRecord pendingContact = null;
	Bitmap bgBitmap = null;
	Bitmap placeholderBitmap = null;
	String selectedId = null;
	String selectedSolnoraId = null;
	private LinearLayout titleLayout;
	private TextView titleText = null;
	/**
	 * Minimum gap, in milliseconds, between delete clicks that are acted on.
	 */
	private final int debounceMs = 500;
	private final int timeoutMs = 10000;
	private final int msgSearchFailed = 2222;
	private long lastDeleteClick;
	
TimerTask timeoutTask = null;
	String pendingKeyword = null;
	/**
	 * Lets the Back key stop a pending search timeout so it does not post after the user leaves.
	 */
	final void cancelTimeout() {
		if (timeoutTask != null) {
			if (!timeoutTask.cancel())
				timeoutTask.cancel();
		}
	}

	static void openActivity(SearchFriendActivity activity, Class cls, Bundle bundle) {
		activity.launchActivity(cls, bundle, false, 0, false);
	}

	private final String logTag = "SearchFriendActivity";
	boolean searching = false;
@Override
public final void onBeforeExit() {
	resultList=null;		
	
	super.onBeforeExit();
}
	final void dismissDialog() {
		if (searchDialog != null) {
			if (searchDialog.isShowing()) {
				searchDialog.dismiss();
			}
		}
	}

	@Override
	public final void onResult(int resultCode, RequestState state) {

		if (state != null && state instanceof RosterWorker) {
			final RosterWorker rosterState = (RosterWorker) state;
			switch (state.getState()) {
			case 2:
				// The refresh message 143 is sent only when the call succeeded and this screen is
				// in front; onResume sets currentActivity.
				if (this == GlobalState.currentActivity && resultCode == 0) {
					Message broadCastMsg = new Message();
					broadCastMsg.what = 143;
					handler.sendMessage(broadCastMsg);
				}
				break;
			case 6:
				Logger.log(logTag, new StringBuilder().append("resultCode ").append(resultCode).toString());
				if (resultCode == 0) {
					Message msg = new Message();
					msg.what = 65538;
					if (resultCode == 0) {
						// The result is stored before the message is posted, so the handler reads
						// the new searchContacts when it runs.
						searchResult = rosterState.searchContacts;
					} else {
						searchResult = null;
					}
					handler.sendMessage(msg);
				} else {
					Toast.makeText(SearchFriendActivity.this, getResources().getString(R.string.error_unconnected), Toast.LENGTH_SHORT)
							.show();
					handler.sendEmptyMessage(msgSearchFailed);
				}
				break;
			default:
				break;
			}
		}
	}

	protected final void hideKeyboard(EditText txtView) {
		// Hides the keyboard attached to the window of the given field.
		inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(txtView.getWindowToken(), 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.searchfriend_layout_list);
		titleLayout = (LinearLayout) findViewById(R.id.search_title);
		// Same scaling as the friend screen: density 1.5 gives a 65 px bar, and 2.0 gives 86 px
		// after truncation.
		final double scale = GlobalState.density / 1.5;
		final ViewGroup.LayoutParams params = titleLayout.getLayoutParams();
		params.height = (int) (65.0 * scale);
		titleLayout.setLayoutParams(params);
		Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.bg_bar_top);
		BitmapDrawable bitmapDrawable = new BitmapDrawable(b);
		bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		bitmapDrawable.setDither(true);
		titleLayout.setBackgroundDrawable(bitmapDrawable);
		
		resultList = (ListView) findViewById(R.id.searchfriend_list);
		
		searchBg = (ImageView)findViewById(R.id.search_bg2);
		LayoutInflater inflaterHeader = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The header holds the search field and the delete button; it is added before setAdapter,
		// which older ListView versions require.
		headerView = inflaterHeader.inflate(R.layout.searchfriend_header, null);
		searchInput = (EditText) headerView.findViewById(R.id.friend_search);
		deleteButton = (ImageView) headerView.findViewById(R.id.friend_delete_search);
		titleText = (TextView) findViewById(R.id.search_title_text);
		titleText.setText(R.string.search_friend);
		adapter = new SearchFriendAdapter(this, this, contacts);
	
		resultList.addHeaderView(headerView);
		resultList.setAdapter(adapter);

		hideSoftLayout = (RelativeLayout) findViewById(R.id.hide_soft);
		searchInput.addTextChangedListener(textWatcher);
		deleteButton.setOnClickListener(this);
		hideSoftLayout.setOnClickListener(this);
		resultList.setOnItemClickListener(this);
		// Created once here and reused for each search; dismissDialog hides it.
		searchDialog = new ProgressDialog(this);
		searchDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		searchDialog.setMessage(getResources().getString(R.string.friend_find_message));

		AvatarCache.getInstance(appContext).addListener(this);
		HandlerRegistry.register(HandlerRegistry.searchFriendSlot, handler);
		ContactManagerImpl.getInstance().addListener(this);
		
		// Brings up the search input 500 ms after creation, on the shared timer.
		GlobalState.timer.schedule(new ShowSearchInputTask(this,searchInput), 500L);
	}

	protected void onDestroy() {
		super.onDestroy();

			AvatarCache.getInstance(appContext).removeListener(this);
			HandlerRegistry.unregister(HandlerRegistry.searchFriendSlot);
			ContactManagerImpl.getInstance().removeListener(this);
	}

	public void onItemClick(AdapterView parent, View v, int position, long id) {
		hideKeyboard(searchInput);
		// Header rows report id -1, so this check skips a tap on the search header; result rows
		// use the id as an index into contacts.
		if (id >= 0) {
			ContactInfo ci = (ContactInfo) contacts.get((int) id);
			if (ci != null) {
				selectedId = ci.jid();
				selectedSolnoraId = selectedId.split("@")[0];
				Bundle bundle = new Bundle();
				bundle.putString("solnora_id", selectedSolnoraId);
				bundle.putString("phone", ci.phone());
				launchActivity(SingleChatActivity.class, bundle, false, 0, false);
			}
		}
	}
	
	public final void onAvatarChanged() {
		// Message 1111 makes the handler redraw the rows with the new avatars.
		handler.sendEmptyMessage(1111);
	}
	private TextWatcher textWatcher = new SearchTextWatcher(this);

@Override
protected void onResume() {
	super.onResume();
	GlobalState.currentActivity = this;
}

ImageView searchBg;


@Override
public void onClick(View view) {
	switch (view.getId()) {
	//搜索界面的删除
	case R.id.friend_delete_search:
		// Example: clicks at 1000 ms and 1300 ms differ by 300 < 500, so the second click is
		// ignored.
		if(System.currentTimeMillis() - lastDeleteClick >= debounceMs){
		lastDeleteClick=System.currentTimeMillis();
		searchInput.setText("");
		hideKeyboard(searchInput);
		deleteButton.setVisibility(View.GONE);
		// The adapter receives the same list instance, now empty.
		if(contacts!=null)
			contacts.clear();
		adapter.setContacts(contacts);
		}				
		break;
	case R.id.hide_soft:
		hideKeyboard(searchInput);
		break;
	}
}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
			// The first Back press hides the search dialog and stops the timeout, then default
			// handling runs.
			if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
				dismissDialog();
				cancelTimeout();
		}
			return super.onKeyDown(keyCode, event);
	}
	
}
