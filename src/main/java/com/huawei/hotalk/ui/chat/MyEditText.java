package com.huawei.hotalk.ui.chat;

import android.content.Context;
import android.text.Selection;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.huawei.hotalk.util.TextViewInputConnection;

public class MyEditText extends EditText {

	private InputListener inputListener;

	public MyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyEditText(Context context, AttributeSet attrs ,int mar) {
		super(context, attrs,mar);
	}

	public final void setInputListener(InputListener input) {
		inputListener = input;
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		super.onCreateInputConnection(outAttrs);

		TextViewInputConnection tvic = new TextViewInputConnection(this);
		// The listener is captured when the connection is made, so a later setInputListener call
		// only reaches connections created after it.
		tvic.setComposingListener(this.inputListener);
		outAttrs.initialSelStart = Selection.getSelectionStart(this.getEditableText());
		outAttrs.initialSelEnd = Selection.getSelectionEnd(this.getEditableText());
		outAttrs.initialCapsMode = tvic.getCursorCapsMode(getInputType());

		return tvic;
	}

}
