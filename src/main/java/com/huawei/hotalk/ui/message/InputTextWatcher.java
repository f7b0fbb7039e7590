/*
 * Reacts to every edit of the message body. It swaps the send button for the text send button and
 * refreshes the character count. It enables the text send button only when there is text or an
 * attachment. While the function chooser is absent or hidden, it also shows the soft keyboard and
 * refreshes the recipients list and menu buttons.
 */
package com.huawei.hotalk.ui.message;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

final class InputTextWatcher implements TextWatcher {
  private NewMessageActivity activity;

  InputTextWatcher(NewMessageActivity activity) {
    this.activity = activity;
  }

  /* ---------- TextWatcher Interface ---------- */
  @Override
  public void afterTextChanged(Editable s) {

    activity.sendButton.setVisibility(View.GONE);
    activity.sendTextButton.setOnClickListener(activity);
    activity.sendTextButton.setVisibility(View.VISIBLE);

    String contentString = activity.messageBody.getText().toString();
    activity.updateCharCount(contentString);

    // An empty draft with nothing attached gets a non-clickable button with text dimmed to alpha
    // 0x50.
    if ((activity.messageBody.getText().toString().length() > 0) || activity.hasAttachment()) {
      activity.sendTextButton.setClickable(true);
      activity.sendTextButton.setTextColor(Color.WHITE);
    } else {
      activity.sendTextButton.setClickable(false);
      activity.sendTextButton.setTextColor(Color.argb(0x50, 0xff, 0xff, 0xff));
    }

    if (activity.functionChooser == null || activity.functionChooser.getVisibility() != View.VISIBLE) {
      ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
          .showSoftInput(activity.getCurrentFocus(), 0);

      activity.animateRecipientsList(true);
      activity.updateMenuButtons();
    }
  }

  /**
   * Only afterTextChanged does any work; this callback and onTextChanged are left empty.
   */
  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
  }
}
