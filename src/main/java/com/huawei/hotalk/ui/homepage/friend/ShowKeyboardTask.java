/*
 * A TimerTask that fetches the input method service, stores it on the activity and asks it to show
 * the soft keyboard for the given field.
 */
package com.huawei.hotalk.ui.homepage.friend;

import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.TimerTask;

final class ShowKeyboardTask extends TimerTask
{
  private final EditText text;
  private ContactsActivity activity; 
  
  ShowKeyboardTask(ContactsActivity activity, EditText text)
  {
    super();
    this.activity = activity;
    this.text = text;
  }
  
  public final void run()
  {
	// Looked up again on every run and kept in activity.inputMethodManager.
	this.activity.inputMethodManager = ((InputMethodManager)this.activity.getSystemService("input_method"));
  	this.activity.inputMethodManager.showSoftInput(this.text, 0);
  }

}
