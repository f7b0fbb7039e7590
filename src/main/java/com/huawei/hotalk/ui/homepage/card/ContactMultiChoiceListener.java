/*
 * Writes each tick or untick into the given array at the item's position; the array reference is
 * kept rather than copied, so other holders see the flags.
 */
package com.huawei.hotalk.ui.homepage.card;

import android.content.DialogInterface;

final class ContactMultiChoiceListener implements android.content.DialogInterface.OnMultiChoiceClickListener {

    private ContactCardActivity activity;
    private final boolean[] checked;

    ContactMultiChoiceListener(ContactCardActivity activity, boolean[] checkedArray) {
        this.activity = activity;
        this.checked = checkedArray;
    }

    public final void onClick(DialogInterface dialog, int which, boolean isChecked) {
        checked[which] = isChecked;
    }

}
