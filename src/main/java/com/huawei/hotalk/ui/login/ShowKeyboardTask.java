/*
 * Timer task that shows the soft keyboard for one EditText of an AccountLoginSuperActivity when it
 * fires.
 */
package com.huawei.hotalk.ui.login;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.TimerTask;

final class ShowKeyboardTask extends TimerTask {
    private AccountLoginSuperActivity activity;

    private final EditText  inputField;

    ShowKeyboardTask(AccountLoginSuperActivity accountLoginSuperActivity, EditText editText) {
        super();
        this.activity = accountLoginSuperActivity;
        inputField = editText;
    }

    @Override
    public final void run() {
        // The InputMethodManager is fetched on every run and stored on the activity before
        // showSoftInput is called with no flags.
        activity.inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        activity.inputMethodManager.showSoftInput(inputField, 0);
    }
}
