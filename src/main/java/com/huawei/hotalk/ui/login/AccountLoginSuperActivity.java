/*
 * Base activity for the login screens, holding the helpers they share. These are delayed and
 * immediate keyboard control, a sliding record of auth-code resend times, the request that asks
 * the server to send an SMS auth code, and a too-frequent dialog. onCreate publishes the newest
 * instance in the static currentContext, which static code in subclasses uses as its Context.
 * Subclasses fill and cancel the handler and timerTask fields.
 */
package com.huawei.hotalk.ui.login;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.logic.account.RequestSender;
import com.huawei.hotalk.logic.account.SmsAuthCodeRequest;
import com.huawei.hotalk.ui.SolnoraActivity;
import com.huawei.hotalk.ui.alertdialog.SolnoraDialog;
import com.huawei.hotalk.ui.alertdialog.SolnoraDialogBuilder;
import com.huawei.hotalk.util.StringUtil;
import com.welvelix.org.jivesoftware.smack.PacketListener;
import com.welvelix.org.jivesoftware.smack.filter.PacketFilter;

import java.util.TimerTask;

public class AccountLoginSuperActivity extends SolnoraActivity {

	/**
	 * Points to the most recently created login activity; it is never cleared here, so it can
	 * outlive that activity.
	 */
	public static Context currentContext = null;

	private PacketListener packetListener = null;
	private PacketFilter packetFilter = null;

	InputMethodManager inputMethodManager;

	private static boolean sFirstLaunch = true;
	private static boolean sKeyboardShown = false;

	protected String phoneNumber = null;

	private int stateIdle = 1001;
	private int stateSending = 1;
	private int stateVerifying = 2;
	private int stateSucceeded = 3;
	private int stateFailed = 4;
	private int stateTimeout = 5;
	private int stateBlocked = 6;

	protected Handler handler = null;

	protected TimerTask timerTask = null;

	private boolean keyboardEnabled = true;
	private boolean autoFocusEnabled = true;

	/**
	 * Schedules ShowKeyboardTask on GlobalState.timer to run 1000 ms later.
	 */
	protected final void showKeyboardDelayed(final EditText inputBox) {
		ShowKeyboardTask task = new ShowKeyboardTask(this, inputBox);
		GlobalState.timer.schedule(task, 1000L);
	}

	/**
	 * ResendRecord.resendTimes holds the last max_resend_verify_times timestamps, oldest first,
	 * and needs at least that many slots. If time is at least resend_verify_time_quantum minutes
	 * after the oldest entry, the array shifts left, time is appended and resendLimitReached
	 * becomes true; otherwise nothing is stored and the flag becomes false. Example with quantum
	 * 10 and max 3: [t0,t1,t2] with time = t0 + 600000 gives [t1,t2,time].
	 */
	public final void recordVerifyTime(final long time) {

		if (time - ResendRecord.resendTimes[0] >= (this.getResources()
				.getInteger(R.integer.resend_verify_time_quantum) * 60 * 1000L)) {

			for (int i = 0; i < this.getResources().getInteger(
					R.integer.max_resend_verify_times) - 1; i++) {
				ResendRecord.resendTimes[i] = ResendRecord.resendTimes[i + 1];
			}
			ResendRecord.resendTimes[this.getResources().getInteger(
					R.integer.max_resend_verify_times) - 1] = time;

			ResendRecord.resendLimitReached = true;

		} else {
			ResendRecord.resendLimitReached = false;
		}

	}

	protected final void hideKeyboard(final EditText inputBox) {

		// The manager is looked up on each call and cached in inputMethodManager.
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		inputMethodManager.hideSoftInputFromWindow(inputBox.getWindowToken(), 0);
	}


	public final void sendRegisterRequest(String phoneNum) {

		SmsAuthCodeRequest smsAuthCodeRequest = new SmsAuthCodeRequest();

		smsAuthCodeRequest
				.setAccountType(SmsAuthCodeRequest.SMS_REQ_TYPE);

		// The account is the number with 0086 prefixed, and the verify code is StringUtil.digest
		// of that account plus ":Realm". The answer goes to LoginRequestCallback.
		String phoneAccount = "0086" + phoneNum;

		smsAuthCodeRequest.setUserAccount(phoneAccount);

		String token = StringUtil.digest(phoneAccount + ":Realm");

		smsAuthCodeRequest.setVerifyCode(token);

		LoginRequestCallback callback = new LoginRequestCallback(this);

		RequestSender.send(SmsAuthCodeRequest.SMS_AUTH_CODE_URL,
				smsAuthCodeRequest, callback);
	}

	public final void showVerifyTooFrequentDialog() {
		SolnoraDialog alert = new SolnoraDialogBuilder(this).setTitle(
				getString(R.string.register_fail)).setIcon().setMessage(
				getResources().getString(R.string.verify_too_frequent)).setPositiveButtonRes(
				R.string.business_ok, new LoginDialogListener(AccountLoginSuperActivity.this)).create();
		alert.show();
	}

	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so that currentContext is already this activity during the
		// rest of creation.
		currentContext = AccountLoginSuperActivity.this;
		super.onCreate(savedInstanceState);
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	protected void onResume() {
		super.onResume();
	}

	protected void onStop() {

		super.onStop();
	}
	
	/**
	 * Same effect as hideKeyboard but for any view, without caching the manager.
	 */
	public void remInputMethod(View view) {
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
