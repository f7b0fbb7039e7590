/*
 * EditText that reports two events to its host. A released back key is passed to the
 * OnFinishCallback before the input method handles it. Composing changes go to the InputListener,
 * which is handed to a TextViewInputConnection that replaces the default input connection.
 */
package com.huawei.hotalk.ui.chat;

import android.content.Context;
import android.text.Selection;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.huawei.hotalk.util.TextViewInputConnection;

public class MyEditText extends EditText {

	private InputListener inputListener;

	private OnFinishCallback softInputHideListener;

	public MyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyEditText(Context context, AttributeSet attrs ,int mar) {
		super(context, attrs,mar);
	}

	public final void setInputListener(InputListener input) {
		inputListener = input;
	}

	public final void setOnSoftInputHideListener(OnFinishCallback listener) {
		softInputHideListener = listener;
	}

	// The back key closes the soft keyboard before the activity sees it.
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Only the key release fires, so one press calls onFinish once, and the event still goes
		// on to super.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
				&& softInputHideListener != null) {
			softInputHideListener.onFinish();
		}
		return super.onKeyPreIme(keyCode, event);
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		// The superclass call fills outAttrs, but its connection is discarded, and selection and
		// caps mode are then set for the replacement. The listener is read when the connection is
		// built, so one set later does not reach an existing connection.
		super.onCreateInputConnection(outAttrs);

		TextViewInputConnection tvic = new TextViewInputConnection(this);
		tvic.setComposingListener(this.inputListener);
		outAttrs.initialSelStart = Selection.getSelectionStart(this.getEditableText());
		outAttrs.initialSelEnd = Selection.getSelectionEnd(this.getEditableText());
		outAttrs.initialCapsMode = tvic.getCursorCapsMode(getInputType());

		return tvic;
	}

}
