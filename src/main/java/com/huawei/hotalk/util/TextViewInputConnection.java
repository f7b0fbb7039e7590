/*
 * Routes input-method edits into a TextView's editable text and passes each committed or composing
 * piece of text to an optional listener once the base class has applied it.
 */
package com.huawei.hotalk.util;

import android.text.Editable;
import android.view.inputmethod.BaseInputConnection;
import android.widget.TextView;

import com.huawei.hotalk.ui.chat.InputListener;

/**
 * Input connection over a TextView's editable text that reports committed and composing text
 * to an InputListener.
 */
public final class TextViewInputConnection extends BaseInputConnection {

    private final TextView textView;

    private InputListener composingListener;

    public TextViewInputConnection(TextView textView) {
        // Passing true marks this as a full editor, so the base class edits the buffer returned by
        // getEditable.
        super(textView, true);
        this.textView = textView;
    }

    public void setComposingListener(InputListener listener) {
        this.composingListener = listener;
    }

    @Override
    public Editable getEditable() {
        return this.textView.getEditableText();
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {
        // The edit is applied before the listener runs, so it sees the buffer already updated;
        // with no listener the text is only inserted.
        boolean result = super.commitText(text, newCursorPosition);
        if (this.composingListener != null) {
            this.composingListener.onTextInput(text);
        }
        return result;
    }

    @Override
    public boolean setComposingText(CharSequence text, int newCursorPosition) {
        boolean result = super.setComposingText(text, newCursorPosition);
        if (this.composingListener != null) {
            this.composingListener.onTextInput(text);
        }
        return result;
    }
}
