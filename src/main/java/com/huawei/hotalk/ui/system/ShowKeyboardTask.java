/*
 * Timer task that gets the input method service, keeps it in the activity's imm field and asks it
 * to show the soft keyboard for the given input, with no flags.
 */
package com.huawei.hotalk.ui.system;

import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.TimerTask;

final class ShowKeyboardTask extends TimerTask {
    private FeedbackActivity activity;
    private final EditText input;

    ShowKeyboardTask(final FeedbackActivity parent, final EditText input) {
        super();
        this.activity = parent;
        this.input = input;
    }

    @Override
    public final void run() {
        activity.imm = (InputMethodManager) activity
                .getSystemService("input_method");
        activity.imm.showSoftInput(this.input, 0);
    }
}
