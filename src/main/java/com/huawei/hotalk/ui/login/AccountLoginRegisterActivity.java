/*
 * Collects a nickname to finish registration and publishes it as the user's vCard. A click on the
 * finish button checks the name against a regex resource, writes it into GlobalState and
 * GlobalState.selfProfile, builds a VCardWrapper with the nickname and any known phone number, and
 * hands it to ContactManagerImpl.submitVCard. onCreate registers this activity as a
 * ContactManagerImpl listener, so the answer arrives through onResult and is forwarded as a
 * message to the RegisterResultHandler. While waiting, a progress dialog is shown and a
 * RegisterTimeoutTask is scheduled; onDestroy dismisses the one, cancels the other and unregisters
 * the listener.
 */
package com.huawei.hotalk.ui.login;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.iflayer.base.RequestState;
import com.huawei.hotalk.iflayer.base.ResultCallback;
import com.huawei.hotalk.iflayer.roster.RosterWorker;
import com.huawei.hotalk.iflayer.roster.VCardWrapper;
import com.huawei.hotalk.iflayer.contact.ContactManagerImpl;
import com.huawei.hotalk.logic.model.ProfileInfo;
import com.huawei.hotalk.util.SolnoRaPrefs;
import com.huawei.hotalk.util.StringUtil;
import com.welvelix.org.jivesoftware.smack.packet.IQ;

/**
 * Lets the user set a nickname to finish registration.
 *
 */
public class AccountLoginRegisterActivity extends AccountLoginSuperActivity
        implements View.OnClickListener, ResultCallback {

	Button registerButton = null;
	EditText nameEdit = null;
	/**
	 * Nickname read by onClick; this class never assigns it, so it has to hold the entered text
	 * before the finish button is pressed.
	 */
	String name = null;
	private TextView titleText = null;
	private RelativeLayout titleLayout = null;
	private TextWatcher textWatcher;
	/**
	 * Set through markNameChanged, and cleared in onCreate and just before each submission.
	 */
	boolean nameChanged = false;

	protected ProgressDialog progressDialog = null;

	static void markNameChanged(AccountLoginRegisterActivity activity) {
		activity.nameChanged = true;
	}

	/**
	 * Only RosterWorker requests in state 1, the nickname submission, are handled. Result 0 posts
	 * message 2013, -24 posts 2015 and any other code posts 2014 to the handler created in
	 * onCreate.
	 */
	@Override
	public final void onResult(int result, RequestState request) {
		/**
		 * Process result of ContactManager.
		 */
		if (request instanceof RosterWorker) {
			/**
			 * Process result of ContactManager.
			 */

			switch (request.getState()) {

			// nickname submission
			case 1:
				if (0 == result) {
					handler.sendEmptyMessage(2013);
				} else if(-24 == result){
					handler.sendEmptyMessage(2015);
				} else {
					handler.sendEmptyMessage(2014);
				}
				break;

			default:

				break;
			}
		}
	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		
		return super.dispatchKeyEvent(event);

	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_register_finish:

			hideKeyboard(nameEdit);

			// A name that fails the regex only shows a toast, and nothing global has been changed
			// yet at this point.
			if (!name.matches(getString(R.string.regex_name))) {
				
				Toast.makeText(this, R.string.card_input_name, Toast.LENGTH_SHORT).show();
				return;
			}

			// The global nickname and profile are updated before submitVCard runs, so they keep
			// the new name even when submission fails.
			GlobalState.userNickname = name;
			nameChanged = false;

			if (GlobalState.selfProfile == null) {
				GlobalState.selfProfile = new ProfileInfo();
			}
			GlobalState.selfProfile.jabberId = GlobalState.solnoraId;

			VCardWrapper myCard = new VCardWrapper();
			// The phone is attached, as a CELL number on the card and on the profile, only when it
			// is non-null and non-empty.
			if(GlobalState.phoneNumber!=null && GlobalState.phoneNumber.length() > 0) {
				GlobalState.selfProfile.phone = GlobalState.phoneNumber;
				myCard.setHomePhone("CELL", GlobalState.phoneNumber);
			}
			
			GlobalState.selfProfile.nickName = name;

			
			myCard.setIqType(IQ.Type.SET);
			myCard.setFrom(GlobalState.jid);
			
			// The card carries StringUtil.decrypt(name), while the profile above keeps name
			// unchanged.
			myCard.setNickName(StringUtil.decrypt(name));
			myCard.setJabberId(GlobalState.solnoraId);

			// Raised before the submit call; nothing in this class lowers it again.
			GlobalState.vcardUpdating = true;
			int submitResult = ContactManagerImpl.getInstance().submitVCard(myCard);
			// 0 means the vCard was sent, so a progress dialog the user cannot cancel is shown and
			// the timeout task is armed. -1 shows a network error, -2 reuses the invalid-name
			// toast, and any other code gives no feedback.
			if (0 == submitResult) {
				progressDialog = ProgressDialog
						.show(
								this,
								"",
								getString(R.string.login_register_setname_waiting),
								true, false);

				// set a timer to avoid wait too long.
				timerTask = new RegisterTimeoutTask(this);
				// RegisterTimeoutTask fires after registerTimeoutMillis unless onDestroy cancels it first.
				GlobalState.timer.schedule(timerTask, GlobalState.registerTimeoutMillis);
			} else if (-1 == submitResult) {
				showToast(R.string.login_no_data_network_error);
			}else if(-2 == submitResult){
				Toast.makeText(this, R.string.card_input_name, Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		

		nameChanged = false;
		SolnoRaPrefs.forceRefresh = false;
		// The handler is created before the listener is registered, so an early onResult already
		// has somewhere to post.
		handler = new RegisterResultHandler(this);
		ContactManagerImpl.getInstance().addListener(this);

		setContentView(R.layout.login_register);
		
		titleText = (TextView)findViewById(R.id.title_text);
		titleText.setText(R.string.login_register);
		titleLayout = (RelativeLayout)findViewById(R.id.title_layout);
		// Title bar height is 65 scaled by density/1.5: density 1.5 gives 65 px, and density 2.0
		// gives (int)(65*1.333) = 86 px.
		double incise = (double)GlobalState.density/1.5;
		ViewGroup.LayoutParams para;
		para = titleLayout.getLayoutParams();
		para.height = (int) (65 * incise);
		titleLayout.setLayoutParams(para);
        Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(),
                R.drawable.bg_bar_top);
        BitmapDrawable bmp = new BitmapDrawable(bitmap);
        bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        bmp.setDither(true); // 开启抖动效果
        titleLayout.setBackgroundDrawable(bmp);
		registerButton = (Button) findViewById(R.id.button_register_finish);
		// The button starts disabled; nothing in this class enables it.
		registerButton.setEnabled(false);
		
		nameEdit = (EditText) findViewById(R.id.login_register_edittext);

		if (GlobalState.selfProfile != null && !TextUtils.isEmpty(GlobalState.selfProfile.nickName)) {

			nameEdit.setText(GlobalState.selfProfile.nickName);
		}

		registerButton.setOnClickListener(this);

		textWatcher = new RegisterInputWatcher(this);
		nameEdit.addTextChangedListener(textWatcher);
		
	}

	/**
	 * Releases the dialog and the pending timeout task, then unregisters from ContactManagerImpl
	 * so later results no longer reach this activity.
	 */
	protected void onDestroy() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}

		ContactManagerImpl.getInstance().removeListener(this);
		
		super.onDestroy();
	}

	protected void onResume() {
		super.onResume();
		
		// The keyboard request goes through the base class, which runs it one second later.
		showKeyboardDelayed(nameEdit);
	}

}
