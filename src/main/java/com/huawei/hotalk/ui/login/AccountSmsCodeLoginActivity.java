/*
 * Verifies the user's phone number with an SMS auth code, either typed in or picked up from the
 * inbox. The get-code button validates the number and shows a confirm dialog. requestAuthCode
 * records which SMS and MMS already exist, then starts LoginAsyncTask and a CodeCountDownTimer. An
 * SmsInboxObserver is registered on the conversations URI, and checkIncomingAuthCode reads the
 * newest message, extracts the code and starts SmsVerifyAsyncTask, the same task the confirm
 * button starts by hand. The phone number, countdown and get-code button are static, so a
 * countdown started by one instance keeps affecting the next, and static helpers give
 * collaborating classes in the package access to instance state.
 */
package com.huawei.hotalk.ui.login;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvitro.android.util.log.Logger;
import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.logic.account.DeviceInfo;
import com.huawei.hotalk.logic.account.RequestSender;
import com.huawei.hotalk.logic.account.UserSmsAuthRequest;
import com.huawei.hotalk.logic.mms.MmsHelper;
import com.huawei.hotalk.logic.model.AttachmentRef;
import com.huawei.hotalk.logic.model.SmsRecord;
import com.huawei.hotalk.logic.sms.SmsFacade;
import com.huawei.hotalk.ui.alertdialog.SolnoraDialog;
import com.huawei.hotalk.ui.alertdialog.SolnoraDialogBuilder;
import com.huawei.hotalk.util.CommonUtil;
import com.huawei.hotalk.util.SolnoRaPrefs;
import com.huawei.hotalk.util.MediaUtil;
import com.huawei.hotalk.util.StringUtil;

/**
 * Verifies the user's phone number with an SMS auth code.
 *
 */
public class AccountSmsCodeLoginActivity extends AccountLoginSuperActivity
		implements View.OnClickListener {

	/**
	 * Static so the countdown timer, which outlives an instance, can reach them; each onCreate
	 * points them at the new views.
	 */
	static Button getAuthCodeButton = null;
	static TextView recheckWaitingText = null;
	private Button confirmButton = null;
	EditText phoneEdit = null;
	private TextWatcher phoneWatcher;
	EditText authCodeEdit = null;
	private TextWatcher authCodeWatcher;
	SolnoraDialog confirmDialog = null;
	ProgressDialog progressDialog = null;

	/**
	 * Countdown state shared by all instances. A running timer or a non-zero remaining time keeps
	 * the get-code button disabled in onCreate.
	 */
	static long countDownMillis = 0;
	static String phone = null;
	static CodeCountDownTimer countDownTimer = null;

	private SmsInboxObserver smsObserver = null;

	String authCode = null;
	String intentFrom = null;

	/**
	 * True while a verification is in flight; checkIncomingAuthCode does nothing while it is set.
	 */
	boolean requesting = false;
	/**
	 * Baseline set by requestAuthCode: only a message newer than this time or SMS index is read
	 * for a code.
	 */
	long lastRequestTime = 0;
	private final int resendIntervalMillis = 1 * 60 * 1000;
	int lastSmsId = -1;

	static void launchActivity(AccountSmsCodeLoginActivity activity, Class<?> target) {
		activity.launchActivity(target, null, false, 0, true);
	}

	/**
	 * -24 and 2011 give the register_timeout toast, 2007 and 2009 usersmsauth_fail, 2008
	 * usersmsauth_timeout and 2012 register_fail; other codes are ignored.
	 */
	static void showRegisterError(AccountSmsCodeLoginActivity activity, int errorCode) {
		switch (errorCode) {
		case -24:
		case 2011:
			activity.showToast(R.string.register_timeout);
			break;
		case 2007:
		case 2009:
			activity.showToast(R.string.usersmsauth_fail);
			break;
		case 2008:
			activity.showToast(R.string.usersmsauth_timeout);
			break;
		case 2012:
			activity.showToast(R.string.register_fail);
			break;
		default:
			break;
		}
	}

	/**
	 * Acts only within 60 s of the last request and while no verification runs. The latest
	 * received SMS counts when its size exceeds lastRequestTime or its index exceeds lastSmsId.
	 */
	static void checkIncomingAuthCode(AccountSmsCodeLoginActivity activity) {
		if (!activity.requesting
				&& System.currentTimeMillis() - activity.lastRequestTime < 60000L) {
			SmsFacade.getInstance(activity.getApplicationContext());
			SmsRecord latestSms = SmsFacade.getLatestReceived();
			boolean codeFound;
			if (latestSms == null) {
				codeFound = false;
			} else if (latestSms.size > activity.lastRequestTime
					|| latestSms.index > activity.lastSmsId) {
				// the auth code is the first run of digits in the message body
				char[] chars = latestSms.source.toCharArray();
				StringBuilder digits = new StringBuilder();
				boolean inDigits = false;
				// The first run of digits wins: "Code 4821, valid 5 min" yields "4821", while a
				// body with no digits yields "" and no code.
				for (char c : chars) {
					if ('0' <= c && '9' >= c) {
						inDigits = true;
						digits.append(c);
					} else if (inDigits) {
						break;
					}
				}
				GlobalState.smsAuthCode = digits.toString();
				codeFound = GlobalState.smsAuthCode != null
						&& !"".equals(GlobalState.smsAuthCode.trim());
			} else {
				codeFound = false;
			}

			// The field is filled even offline. Verification starts only when
			// GlobalState.networkConnected is set; otherwise a network toast is shown.
			if (codeFound) {
				activity.authCodeEdit.setText(GlobalState.smsAuthCode);
				if (GlobalState.networkConnected) {
					activity.requesting = true;
					activity.progressDialog = ProgressDialog.show(activity, "",
							activity.getString(R.string.register_auto_wait, GlobalState.smsAuthCode),
							true, false);
					new SmsVerifyAsyncTask(activity).execute(activity.authCode, phone);
				} else {
					activity.showToast(R.string.login_no_data_network_error);
				}
				activity.authCodeEdit.setSelection(activity.authCode.length());
				activity.hideKeyboard(activity.authCodeEdit);
			}
		}
	}

	static void resetRequesting(AccountSmsCodeLoginActivity activity) {
		activity.requesting = false;
	}

	/**
	 * Besides closing the dialog, it cancels the pending timer task and re-enables the get-code
	 * button only when no countdown is running. With no dialog open it does nothing.
	 */
	static void dismissProgress(AccountSmsCodeLoginActivity activity) {
		if (activity.progressDialog != null) {
			activity.progressDialog.dismiss();
			activity.progressDialog = null;
			if (activity.timerTask != null) {
				activity.timerTask.cancel();
				activity.timerTask = null;
			}
			if (countDownTimer == null) {
				activity.enableConfirmButton();
			}
		}
	}

	/**
	 * Hides the phone keyboard and turns the get-code button back on with white text.
	 */
	final void enableConfirmButton() {
		hideKeyboard(phoneEdit);
		if (getAuthCodeButton != null) {
			getAuthCodeButton.setTextColor(Color.WHITE);
			getAuthCodeButton.setEnabled(true);

		}

	}

	static void clearConfirmDialog(AccountSmsCodeLoginActivity activity) {
		activity.confirmDialog = null;
	}

	/**
	 * Greys the get-code button with login_btn_text and disables it.
	 */
	final void disableGetAuthCodeButton() {

		if (getAuthCodeButton != null) {
			getAuthCodeButton.setTextColor(getResources().getColor(
					R.color.login_btn_text));
			getAuthCodeButton.setEnabled(false);
		}

	}

	static void requestAuthCode(AccountSmsCodeLoginActivity activity) {
		// A number different from the stored profile phone first wipes client data via
		// cleanClientData.
		if (GlobalState.selfProfile != null && !TextUtils.isEmpty(GlobalState.selfProfile.phone)
				&& phone != null && !phone.equals(GlobalState.selfProfile.phone)) {
			activity.cleanClientData(activity);
		}
		// Snapshots the latest SMS index and the request time so that older messages are not taken
		// as the new code.
		syncSmsIds();
		activity.lastRequestTime = System.currentTimeMillis();
		activity.lastSmsId = GlobalState.lastSmsIndex;
		activity.requesting = false;
		activity.disableGetAuthCodeButton();
		recheckWaitingText.setVisibility(View.VISIBLE);
		TipsTimerTask checkTask = new TipsTimerTask(activity);
		// TipsTimerTask runs 10 s later, and the tips layout is hidden now.
		GlobalState.timer.schedule(checkTask, 10000L);
		activity.findViewById(R.id.layout_tips).setVisibility(View.GONE);
		// cancelCountDown has just nulled the timer, so the branch below always runs: a new
		// request and a fresh countdown of max_count_down_time seconds, e.g. 60 gives 60000 ms.
		cancelCountDown();
		if (countDownTimer == null) {
			Logger.log("AccountSmsCodeLoginActivity", "request sms authcode.");
			new LoginAsyncTask(activity).execute(phone);
			countDownMillis = activity.getResources().getInteger(R.integer.max_count_down_time) * 1000;
			countDownTimer = new CodeCountDownTimer(activity, countDownMillis);
			countDownTimer.start();
		}
	}

	/**
	 * Stores the newest SMS index and MMS id in GlobalState, or 0 when there are none, using
	 * currentContext.
	 */
	static void syncSmsIds() {
		SmsFacade.getInstance(AccountLoginSuperActivity.currentContext);
		SmsRecord lastSms = SmsFacade.getLastItem();
		if (null == lastSms) {
			GlobalState.lastSmsIndex = 0;
		} else {
			GlobalState.lastSmsIndex = lastSms.index;
		}

		MmsHelper
				.init(AccountLoginSuperActivity.currentContext);
		AttachmentRef lastMms = MmsHelper.getLastMessage();
		if (null == lastMms) {
			GlobalState.lastMmsId = 0;
		} else {
			GlobalState.lastMmsId = lastMms.id;
		}

		Logger.log("AccountSmsCodeLoginActivity", "solnoraService set sms id");
	}

	static void cancelCountDown() {
		if (countDownTimer != null) {
			countDownTimer.cancel();
			countDownTimer = null;
		}

		// Zeroed too, because onCreate treats a non-zero value as a running countdown.
		countDownMillis = 0;
	}

	public final void sendSmsRegisterRequest(String code, String userAccount) {

		UserSmsAuthRequest request = new UserSmsAuthRequest();

		request.setUserAccount("0086" + userAccount);

		request.setSmsAuthCode(code);

		DeviceInfo info = new DeviceInfo();
		info.setDeviceType(DeviceInfo.DEFAULT_VALUE);

		// With no usable IMEI stored (empty or the zero-filled value), the phone number is saved
		// as GlobalState.deviceImei and used as the device id.
		if (TextUtils.isEmpty(GlobalState.deviceImei)
				|| GlobalState.deviceImei.equals("000000000000000")) {
			GlobalState.deviceImei = userAccount;
		}
		info.setDeviceId(GlobalState.deviceImei);
		info.setTerminalType(Build.MODEL);
		request.setDeviceInfo(info);
        // The account field carries the current time in milliseconds as a string.
        request.setAccount(""+System.currentTimeMillis());
		SmsRequestCallback callback = new SmsRequestCallback(this);

		RequestSender.send(UserSmsAuthRequest.USER_SMS_AUTH_URL, request,
				callback);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {

		case R.id.login_layout:
			remInputMethod(view);
			break;

		case R.id.button_get_authcode:
			remInputMethod(view);
			// An invalid number gives a toast. Otherwise, when the network is up, a dialog
			// confirming "+86" plus the number is shown, and its positive button goes to
			// ResendVerifyListener.
			if (!CommonUtil.isValidMobileNumber(this, phone)) {
				showToast(R.string.text_login_tip5);
			} else {
				if (MediaUtil
						.isNetworkConnected(getBaseContext())) {
					confirmDialog = new SolnoraDialogBuilder(this)
							.setTitleRes(R.string.confirm_dialog_title)
							.setMessage("+86" + phone + getString(R.string.confirm_dialog_content))
							.setNegativeButtonRes(R.string.business_cancel,
									new SmsDialogCancelListener(AccountSmsCodeLoginActivity.this))
							.setPositiveButtonRes(R.string.business_ok, new ResendVerifyListener(AccountSmsCodeLoginActivity.this))
							.create();

					confirmDialog.show();
				} else {
					showToast(R.string.login_no_data_network_error);
				}

			}
			break;

		case R.id.button_confirm:
			hideKeyboard(authCodeEdit);
			authCode = authCodeEdit.getText().toString();
			// An empty phone only refocuses the phone field, with no message, and an empty code
			// shows a toast. Otherwise a progress dialog and the requesting guard cover the
			// SmsVerifyAsyncTask run with code and phone.
			if (TextUtils.isEmpty(phone)) {
				showKeyboardDelayed(phoneEdit);
				return;
			}
			if (TextUtils.isEmpty(authCode)) {
				showToast(R.string.text_login_tip4);
				showKeyboardDelayed(authCodeEdit);
			} else {
				if (MediaUtil.isNetworkConnected(getBaseContext())) {
					progressDialog = ProgressDialog
							.show(
									AccountSmsCodeLoginActivity.this,
									"",
									getString(R.string.register_wait),
									true, false);
					requesting = true;
					SmsVerifyAsyncTask registerTask = new SmsVerifyAsyncTask(
							this);
					registerTask.execute(authCode, phone);
				} else {
					showToast(R.string.login_no_data_network_error);
				}

			}
			break;
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String profilePhone = null;
		if (GlobalState.selfProfile != null && !TextUtils.isEmpty(GlobalState.selfProfile.phone)) {
			profilePhone = StringUtil.normalizePhone(GlobalState.selfProfile.phone);
		}

		// A normalized profile phone that differs from the static one replaces it and cancels any
		// countdown started for the old number.
		if (null != profilePhone && !profilePhone.equals(AccountSmsCodeLoginActivity.phone)) {
			AccountSmsCodeLoginActivity.phone = profilePhone;
			cancelCountDown();
		}

		if(SolnoRaPrefs.getContext() == null){
			SolnoRaPrefs.setContext(this.getApplicationContext());
		}
		// Observes the conversations URI and its descendants through currentContext, which
		// super.onCreate set to this activity; onDestroy unregisters it.
		Uri conversationUri = Uri.parse(GlobalState.conversationsUri);
		smsObserver = new SmsInboxObserver(AccountSmsCodeLoginActivity.this, new Handler());
		currentContext.getContentResolver().registerContentObserver(
				conversationUri, true, smsObserver);

		handler = new AccountSmsCodeHandler(this);

		setContentView(R.layout.login_new);

		TextView titleText = (TextView)findViewById(R.id.title_text);
		titleText.setText(R.string.title_alert_regist);
		RelativeLayout titleLayout = (RelativeLayout)findViewById(R.id.title_layout);
		double incise = (double)GlobalState.density/1.5;
		ViewGroup.LayoutParams para;
		para = titleLayout.getLayoutParams();
		para.height = (int) (65 * incise);
		titleLayout.setLayoutParams(para);
		recheckWaitingText = (TextView) findViewById(R.id.textview_recheck_waiting);

		LinearLayout loginlayout = (LinearLayout) findViewById(R.id.login_layout);
		loginlayout.setOnClickListener(this);

		// This writes to the same title view as above, so login_phone_check replaces
		// title_alert_regist.
		TextView loginTips = (TextView) findViewById(R.id.title_text);
		loginTips.setText(R.string.login_phone_check);

		getAuthCodeButton = (Button) findViewById(R.id.button_get_authcode);
		getAuthCodeButton.setOnClickListener(this);
		confirmButton = (Button) findViewById(R.id.button_confirm);
		confirmButton.setOnClickListener(this);

		phoneEdit = (EditText) findViewById(R.id.edit_phone);
		phoneWatcher = new PhoneAutoFillWatcher(this);
		phoneEdit.addTextChangedListener(phoneWatcher);

		authCodeEdit = (EditText) findViewById(R.id.edit_authcode);
		authCodeWatcher = new SmsPhoneWatcher(this);
		authCodeEdit.addTextChangedListener(authCodeWatcher);

		if (!TextUtils.isEmpty(phone)) {
			phoneEdit.setText(phone);
			enableConfirmButton();
			Intent intent = getIntent();
			if (intent != null) {
				intentFrom = intent.getStringExtra("intent_from");
				// When coming from an invalid token, the number is locked and focus goes to the
				// code field.
				if ("invalid_token".equals(intentFrom)) {
					phoneEdit.setEnabled(false);
					authCodeEdit.requestFocus();
					showKeyboardDelayed(authCodeEdit);
				}
			}
		} else {
			// Set to an empty string rather than null, so later checks compare a string.
			phone = "";
			phoneEdit.requestFocus();
			showKeyboardDelayed(phoneEdit);
		}

		if ((countDownTimer != null) || countDownMillis != 0) {
			recheckWaitingText.setVisibility(View.VISIBLE);
			disableGetAuthCodeButton();
		}
		
	}

	/**
	 * Closes the dialogs, cancels timerTask and unregisters the observer; the static countdown is
	 * left running for the next instance.
	 */
	protected void onDestroy() {
		if (null != currentContext) {
			currentContext.getContentResolver().unregisterContentObserver(
					smsObserver);
		}

		if (confirmDialog != null) {
			confirmDialog.dismiss();
			confirmDialog = null;
		}

		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back sets RESULT_CANCELED, finishes and consumes the event.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.setResult(RESULT_CANCELED);
			finish();

			return true;
		}

		return super.onKeyDown(keyCode, event);

	}

	protected void onResume() {
		super.onResume();
		// Every resume schedules the keyboard for the phone field, one second later.
		showKeyboardDelayed(phoneEdit);
	}

}
