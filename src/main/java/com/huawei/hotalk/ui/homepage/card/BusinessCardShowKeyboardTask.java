/*
 * Timer task that raises the soft keyboard for the given EditText. It looks up the
 * InputMethodManager, stores it on the activity, and calls showSoftInput with no flags.
 */
package com.huawei.hotalk.ui.homepage.card;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.TimerTask;

final class BusinessCardShowKeyboardTask extends TimerTask
{
	private BusinessCardActivity activity;
	private final EditText input;

	BusinessCardShowKeyboardTask(BusinessCardActivity businesscardactivity, EditText edittext) {
		this.activity = businesscardactivity;
		this.input = edittext;
	}

	@Override
	public final void run() {
		BusinessCardActivity businesscardactivity = activity;
		// The manager is cached on the activity so that other activity code can reuse it after
		// this task has run.
		InputMethodManager inputmethodmanager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		businesscardactivity.inputMethodManager = inputmethodmanager;
		inputmethodmanager.showSoftInput(input, 0);
	}
}
