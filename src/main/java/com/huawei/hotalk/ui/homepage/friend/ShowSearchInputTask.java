/*
 * Timer task that looks up the input-method service, stores it on the search activity and asks it
 * to show the soft keyboard for the search field; it runs on the Timer's thread.
 */
package com.huawei.hotalk.ui.homepage.friend;

import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.TimerTask;

final class ShowSearchInputTask extends TimerTask {

    ShowSearchInputTask(SearchFriendActivity searchActivity, EditText searchInput) {
        super();
        activity = searchActivity;
        input = searchInput;
    }

    public void run() {
        activity.inputMethodManager = (InputMethodManager) activity.getSystemService("input_method");
        activity.inputMethodManager.showSoftInput(input, 0);
    }

    private SearchFriendActivity activity;
    private final EditText input;
}
