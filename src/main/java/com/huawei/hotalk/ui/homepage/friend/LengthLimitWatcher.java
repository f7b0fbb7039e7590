/*
 * Caps an edit field's text at 20 characters by trimming the excess after each change, using the
 * text captured in beforeTextChanged.
 */
package com.huawei.hotalk.ui.homepage.friend;

import android.text.Editable;
import android.text.TextWatcher;

final class LengthLimitWatcher implements TextWatcher
{
  /**
   * Null until the first beforeTextChanged call, which TextWatcher delivers before
   * afterTextChanged.
   */
  private CharSequence previousText;
  private ContactsActivity activity;
  
  LengthLimitWatcher(ContactsActivity activity)
  {
	this.activity = activity;
  }

  // keeps the input at no more than 20 characters
  public final void afterTextChanged(Editable paramEditable)
  { 
	// The length tested is that of the text captured before the edit, and the deleted range ends
	// at that length. For example, 22 characters before the edit leads to deleting positions 20 to
	// 22.
	if (this.previousText.length() > 20)
      paramEditable.delete(20, this.previousText.length());
  }

  public final void beforeTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3)
  {
    previousText = paramCharSequence;
  }

  public final void onTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3)
  {
  }
}
