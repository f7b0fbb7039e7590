/*
 * Saves the SMS signature typed into the dialog, closes the signature dialog and shows the saved
 * value in the activity's signature label.
 */
package com.huawei.hotalk.ui.system;

import android.content.DialogInterface;
import android.widget.EditText;

import com.solnora.R;

final class SmsSignatureSaveListener implements DialogInterface.OnClickListener {
    private SettingsActivity activity;
    private final EditText input;

    SmsSignatureSaveListener(final SettingsActivity parent,
            final EditText input) {
        super();
        this.activity = parent;
        this.input = input;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // An empty input stores the default signature string instead of "", so this path never
        // saves an empty value.
        final String value = this.input.getText().toString();
        activity.prefs.edit()
                .putString(
                        "custom_sms_signature",
                        "".equals(value) ? activity.getResources().getString(
                                R.string.message_ex_default_signature) : value)
                .commit();
        activity.signatureDialog.dismiss();
        // Reading it back with the same default keeps the label in step with what commit() just
        // wrote.
        final String text = activity.prefs.getString("custom_sms_signature",
                activity.getResources().getString(
                        R.string.message_ex_default_signature));
        activity.signatureText.setText(text);
    }
}
