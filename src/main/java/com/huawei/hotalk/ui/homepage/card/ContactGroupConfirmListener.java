/*
 * Applies a multi-choice dialog's group picks to the card's contact on confirm. It matches the
 * checked flags against groupNames, brings selectedGroups into line, shows the chosen names in
 * signatureView and syncs them through ContactGroupOperator.
 */
package com.huawei.hotalk.ui.homepage.card;

import android.content.DialogInterface;

import com.solnora.R;
import com.huawei.hotalk.logic.contact.group.ContactGroupOperator;

import java.util.ArrayList;

final class ContactGroupConfirmListener implements android.content.DialogInterface.OnClickListener {

    private ContactCardActivity activity;
    private final boolean[] checked;

    ContactGroupConfirmListener(ContactCardActivity activity, boolean[] checkedArray) {
        this.activity = activity;
        this.checked = checkedArray;
    }

    public final void onClick(DialogInterface dialog, int which) {
        ArrayList<String> checkedNames = new ArrayList<String>();
        // checked[i] pairs with groupNames[i], so checked must not be longer than groupNames; the
        // contains checks keep selectedGroups free of duplicates.
        for (int i = 0; i < checked.length; i++) {
            if (checked[i]) {
                checkedNames.add(activity.groupNames[i]);
                if (!activity.selectedGroups.contains(activity.groupNames[i])) {
                    activity.selectedGroups.add(activity.groupNames[i]);
                }
            } else {
                if (activity.selectedGroups.contains(activity.groupNames[i])) {
                    activity.selectedGroups.remove(activity.groupNames[i]);
                }
            }
        }
        // With nothing ticked, shows the weifenzu string and empties selectedGroups.
        if (checkedNames.size() == 0) {
            activity.signatureView.setText(R.string.weifenzu);
            activity.selectedGroups.clear();
        } else {
            String result = "";
            if (1 == checkedNames.size()) {
                result = checkedNames.get(0);
            }
            // Joins with bare commas, e.g. Family, Work and Friends give "Family,Work,Friends".
            if (checkedNames.size() > 1) {
                result = checkedNames.get(0);
                for (int i = 1; i < checkedNames.size(); i++) {
                    result += ("," + checkedNames.get(i));
                }
            }
            activity.signatureView.setText(result);
        }
        // Runs even when nothing is checked, passing an empty list.
        ContactGroupOperator.syncContactGroups(activity, activity.contact, checkedNames);
    }

}
