package com.huawei.hotalk.ui.message;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvitro.common.db.util.SqliteUtils;
import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.ui.alertdialog.SolnoraDialogBuilder;

public class ManageSimMessages extends Activity implements AdapterView.OnItemLongClickListener{
    private static final Uri ICC_SMS_URI = Uri.parse("content://sms/icc");
    private static final Uri SIM_SMS_URI = Uri.parse("content://sms/sim");
    /**
     * Alias used both for the list query and for building the per-message delete URI.
     */
    static final Uri simUri = SIM_SMS_URI;
    ListView listView;
    Cursor cursor = null;
    MessageListAdapter messageAdapter = null;
    private AsyncQueryHandler queryHandler = null;
    private final ContentObserver contentObserver = new SimMessageObserver(this, new Handler());
    private LinearLayout noSmsLayout;
    /**
     * Starts at 0, which equals ViewStateMsgList, so a first request for the list state would be
     * ignored; onCreate moves to ViewStateInProgress before querying for this reason.
     */
    private int viewState;
    private TextView titleText;
    static final int ViewStateMsgList = 0;
    static final int ViewStateNoSmsText = 1;
    static final int ViewStateInProgress = 2;
    
    ContentResolver contentResolver;

    /**
     * Results arrive later in SimQueryHandler.onQueryComplete with token 0 and no cookie; a
     * SQLiteException thrown while starting the query is handed to SqliteUtils instead of
     * propagating.
     */
    final void queryMessages() {
        try {
            queryHandler.startQuery(0, null, simUri, null, null, null, null);
        } catch (SQLiteException e1) {
           SqliteUtils.checkSQLiteException(this, e1);
        }
    }

    @Override
	public void onPause() {
		super.onPause();
		// Unregister the earlier registered SIM content observer
		contentResolver.unregisterContentObserver(contentObserver);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Register with the SIM content observer
		contentResolver.registerContentObserver(ICC_SMS_URI, true,
				contentObserver);
	}
    
    /**
     * A repeated state is ignored, so the title is not rewritten.
     */
    private void setViewState(final int state) {
        if (viewState != state) {
            viewState = state;
            // Only the in-progress state shows the refresh title and hides both the list and the
            // empty-SIM layout; an unknown value is logged after viewState has already been set to
            // it.
            switch (state) {
                case ViewStateMsgList:
                	titleText.setText(getString(R.string.sim_tittle));
                    listView.setVisibility(View.VISIBLE);
                    noSmsLayout.setVisibility(View.GONE);
                    break;
                case ViewStateNoSmsText:
                	titleText.setText(getString(R.string.sim_tittle));
                	listView.setVisibility(View.GONE);
                    noSmsLayout.setVisibility(View.VISIBLE);
                    break;
                case ViewStateInProgress:
                	titleText.setText(getString(R.string.sim_refresh));
                	listView.setVisibility(View.GONE);
                    noSmsLayout.setVisibility(View.GONE);
                    break;
                default:
                    Log.e("ManageSimMessages", "Invalid State");
                    break;
            }
        }
    }

    /**
     * Switches to the progress state, then stops managing and closes the current cursor before the
     * new query replaces it in SimQueryHandler.
     */
    static void refreshMessageList(ManageSimMessages messages) {
        messages.setViewState(ViewStateInProgress);
        if (messages.cursor != null) {
            messages.stopManagingCursor(messages.cursor);
            messages.cursor.close();
        }
        messages.queryMessages();
    }

    static void updateViewState(ManageSimMessages messages, int state) {
        messages.setViewState(state);
    }

    /**
     * Reads address, body and date from the cursor's current row and inserts a copy into the
     * phone's inbox when isOnIcc is true, otherwise into the sent box. Returns true on success and
     * false after a SQLiteException is passed to SqliteUtils; a missing column throws before the
     * try block and reaches the caller.
     */
    private boolean copyMessage(final Cursor cursor) {
        final String address = cursor.getString(cursor.getColumnIndexOrThrow("address"));
        final String body = cursor.getString(cursor.getColumnIndexOrThrow("body"));
        final Long date = Long.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow("date")));
        try {
            if (isOnIcc(cursor)) {
            	// The inbox copy is inserted already marked as read.
            	android.provider.Telephony.Sms.Inbox.addMessage(contentResolver, address, body, null, date, true);
            } else {
            	android.provider.Telephony.Sms.Sent.addMessage(contentResolver, address, body, null, date);
            }
            return true;
        } catch (SQLiteException e1) {
           SqliteUtils.checkSQLiteException(this, e1);
           return false;
        }
    }

    // Falls back to the "status" column where "status_on_icc" does not exist
    private static boolean isOnIcc(final Cursor cursor) {
        int statusOnIccIndex;
        try {
        	statusOnIccIndex = cursor.getColumnIndexOrThrow("status_on_icc");
        } catch (IllegalArgumentException e) {
            statusOnIccIndex = cursor.getColumnIndexOrThrow("status");
        }
        final int statusOnIcc = cursor.getInt(statusOnIccIndex);
        // Only status 1 or 3 returns true; any other value, for example 0 or 5, sends the copy to
        // the sent box.
        if (statusOnIcc != 1 && statusOnIcc != 3) {
            return false;
        }
        return true;
    }

    static boolean copyToPhone(ManageSimMessages messages, Cursor cursor) {
        return messages.copyMessage(cursor);
    }

    // Deletes the message stored at the cursor's SIM index
    static void deleteFromSim(ManageSimMessages messages, Cursor cursor) {
        String messageIndex;
        try {
            messageIndex = cursor.getString(cursor.getColumnIndexOrThrow("index_on_icc"));
        } catch (IllegalArgumentException e) {
            messageIndex = cursor.getString(cursor.getColumnIndexOrThrow("index_on_sim"));
        }
        Uri uri = simUri.buildUpon().appendPath(messageIndex).build();
        SqliteUtils.delete(messages, messages.contentResolver, uri, null);
    }

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.manage_sim_messages);
        
        contentResolver = getContentResolver();
        queryHandler = new SimQueryHandler(this, this.contentResolver, this);
        listView = (ListView)this.findViewById(R.id.listview_sim);
        titleText = (TextView)findViewById(R.id.title_text);
        titleText.setText(getString(R.string.sim_tittle));
        
        noSmsLayout = (LinearLayout)this.findViewById(R.id.sim_no_sms_layout);
        
        RelativeLayout smsTitleLayout = (RelativeLayout)this.findViewById(R.id.msg_sim_tittle);
		ViewGroup.LayoutParams params = smsTitleLayout.getLayoutParams();
		// Scales the 65-unit title height relative to density 1.5; density 2.0 gives rate 1.333
		// and a height of (int) 86.67 = 86 pixels.
		double rate = (double) GlobalState.density / 1.5;
		params.height = (int) (65 * rate);
		smsTitleLayout.setLayoutParams(params);
		
		// The bar image is tiled in both directions so it fills the resized title layout.
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.bg_bar_top);
		BitmapDrawable bd = new BitmapDrawable(bitmap);
		bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		bd.setDither(true);
		smsTitleLayout.setBackgroundDrawable(bd);

        // Clears notification id 234 when the screen opens.
        final NotificationManager nm = (NotificationManager) this.getSystemService("notification");
        nm.cancel(234);
        
        // The progress state hides the list and the empty layout until SimQueryHandler chooses the
        // final state.
        setViewState(ViewStateInProgress);
        queryMessages();
        listView.setOnItemLongClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The cursor is closed and the adapter released; queryHandler is set to null, so
        // queryMessages must not run after this point.
        if (cursor != null) {
            this.stopManagingCursor(cursor);
            cursor.close();
        }
        if(messageAdapter != null){
        	messageAdapter.release();
        	messageAdapter = null;
        }
        queryHandler = null;
    }

	@Override
	public boolean onItemLongClick(AdapterView parent, View view, int position,
			long id) {
		ListView listView = (ListView) parent;
		// The item at the pressed position is cast to a Cursor and handed, with this activity, to
		// SimMessageActionListener, which handles the item chosen in the dialog.
		Cursor cursor = (Cursor) listView.getItemAtPosition(position);
		if (cursor != null) {
			new SolnoraDialogBuilder(this)
			.setTitleRes(R.string.chat_text_title)
			.setItems(
					R.array.sim_sms_manager,
					new SimMessageActionListener(
							this, cursor)).create()
					.show();
		}
		// Returning false leaves the long press unconsumed.
		return false;
	}
    
}
