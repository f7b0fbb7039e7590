/*
 * Input filter for RecipientsEditor that blocks any inserted text while a chip is selected, that
 * is, while selectedSpanIndex is not -1. Non-empty input in that state also moves the cursor to
 * the end and clears the selection, so the next keystroke is accepted.
 */
package com.huawei.hotalk.util;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;

final class RecipientsInputFilter implements InputFilter {
    private RecipientsEditor editor;
    private RecipientsEditor target = null;

    RecipientsInputFilter(RecipientsEditor recipientsEditor, RecipientsEditor recipientsEditor2) {
        this.editor = recipientsEditor;
        this.target = recipientsEditor2;
    }

    @Override
    public final CharSequence filter(CharSequence charSequence, int start, int end, Spanned spanned, int dstart, int dend) {
        if (this.editor.selectedSpanIndex != -1) {
            if (!TextUtils.isEmpty(charSequence) && this.editor.selectedSpanIndex != -1) {
                this.target.setSelection(this.target.getText().length());
                this.editor.selectedSpanIndex = -1;
            }
            // An empty string drops the insertion, while returning the source unchanged keeps it.
            charSequence = "";
        }
        return charSequence;
    }
}
