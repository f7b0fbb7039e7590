/*
 * Keeps a count of how many characters are left for the signature. On every edit it works out the
 * room left under GlobalState.maxSignatureLength, stores it on the activity and shows it in the
 * output view.
 */
package com.huawei.hotalk.ui.system;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.huawei.hotalk.config.GlobalState;

final class CharCountWatcher implements TextWatcher {
    private SettingsActivity activity;
    private final EditText input;
    private final TextView output;

    CharCountWatcher(final SettingsActivity owner, final EditText input,
            final TextView output) {
        super();
        this.activity = owner;
        this.input = input;
        this.output = output;
    }

    @Override
    public final void afterTextChanged(final Editable s) {

    }

    @Override
    public final void beforeTextChanged(final CharSequence s, final int start,
            final int count, final int after) {

    }

    @Override
    public final void onTextChanged(final CharSequence s, final int start,
            final int before, final int count) {
        // This reads the whole field, not s, so the count covers the full text after the change.
        // With a limit of 30 and 12 characters typed, the label shows 18; it goes negative once
        // the text is longer than the limit.
        final String value = this.input.getText().toString();
        activity.remainSignatureCount = GlobalState.maxSignatureLength - value.length();
        this.output.setText(new StringBuilder(
                String.valueOf(activity.remainSignatureCount)).toString());
    }
}
