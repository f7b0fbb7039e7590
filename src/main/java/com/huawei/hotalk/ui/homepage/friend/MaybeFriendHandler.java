/*
 * Applies messages, chosen by their what code, to the state and views of MaybeFriendActivity:
 * loading and redrawing the friend list, toggling the empty-state layout, and moving the
 * contact-card lookup forward. The no-argument Handler constructor binds it to the looper of the
 * thread that creates it, so every case runs on that thread. The cases read the activity's
 * friendList and adapter, and several also its selectedContact, so these must be set before such
 * messages arrive.
 */
package com.huawei.hotalk.ui.homepage.friend;

import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;
import android.widget.Toast;

import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.logic.contact.LocalContactCache;
import com.huawei.hotalk.logic.friend.FriendStore;
import com.huawei.hotalk.logic.model.ContactSortKey;
import com.huawei.hotalk.logic.model.ProfileInfo;
import com.huawei.hotalk.util.LinkSpan;

import java.util.Collections;
import java.util.Iterator;

final class MaybeFriendHandler extends Handler {
    MaybeFriendHandler(MaybeFriendActivity maybeFriendActivity) {
        super();
        activity = maybeFriendActivity;
    }

    public void handleMessage(Message message) {
        super.handleMessage(message);
        
        switch (message.what) {
            // Unknown codes are ignored.
            default:
                break;
            // Ends the card lookup: the loading indicator and timeout are cleared before
            // addContact runs, and the empty layout follows the list's size.
            case 1000:
                MaybeFriendActivity.dismissCardLoading(activity);
                MaybeFriendActivity.cancelTimeout(activity);
                if (activity.friendList.size() > 0) {
                    activity.noFriendLayout.setVisibility(View.GONE);
                } else {
                    activity.noFriendLayout.setVisibility(View.VISIBLE);
                }
                activity.addContact();
                break;
            case 8:
                activity.loadFriends();
                break;
            // obj must be a ProfileInfo. The list is redrawn once if any friend's email matches
            // its jabberId, the scan stopping at the first match.
            case 147:
                ProfileInfo profileInfo = (ProfileInfo) message.obj;

                Iterator iterator = activity.friendList.iterator();
                do {
                    if (!iterator.hasNext())
                        break;
                    ContactSortKey item = (ContactSortKey) iterator.next();
                    if (item.email.equals(profileInfo.jabberId)) {
                        activity.adapter.notifyDataSetChanged();
                        break;
                    }
                } while (true);
                // When the profile belongs to the selected contact, it is stored. If not yet
                // loaded, markLoaded runs, then either the in-contacts message or a queued 1000.
                if (activity.selectedContact != null && activity.selectedContact.email != null && profileInfo.jabberId.equals(activity.selectedContact.email)) {
                    activity.contactInfo = profileInfo;
                    LocalContactCache localContactCache = LocalContactCache.getInstance(GlobalState.context);
                    // hasPhone tells whether the profile's phone number already exists in the
                    // local contacts.
                    boolean hasPhone = localContactCache.hasNumber(activity.contactInfo.phone);
                    if (!activity.loaded) {
                        MaybeFriendActivity.markLoaded(activity);
                        if (hasPhone) {
                            MaybeFriendActivity.dismissCardLoading(activity);
                            MaybeFriendActivity.cancelTimeout(activity);
                            Toast.makeText(activity, R.string.incontact, Toast.LENGTH_SHORT).show();
                        } else {
                            // Queued instead of handled inline, so the 1000 steps run on a later
                            // turn of the looper, after this message finishes.
                            activity.handler.sendEmptyMessage(1000);
                        }
                    }
                }             
                break;
            case 6:
                activity.adapter.notifyDataSetChanged();                
                break;
            // obj must be a ContactSortKey; the entry FriendStore holds under its email, not the
            // message's object, is what gets passed for removal.
            case 146:
                ContactSortKey contact = (ContactSortKey) message.obj;
                ContactSortKey stored = FriendStore.getInstance(GlobalState.context).find(contact.email);
                activity.adapter.removeFriendItem(stored);
                break;
            // The selected contact is added through the store, then the list is sorted in place;
            // the adapter holds this same list object, so the new order shows at its next redraw.
            case 1001:
                Toast.makeText(GlobalState.context, R.string.delete_success, Toast.LENGTH_SHORT).show();
                activity.adapter.addFriendItem(activity.selectedContact);
                Collections.sort(activity.friendList);
                if (activity.friendList.size() > 0) {
                    activity.noFriendLayout.setVisibility(View.GONE);
                } else {
                    activity.noFriendLayout.setVisibility(View.VISIBLE);
                }
                break;
            case 1003:
                // Removes the selected contact through the store and re-queries the list.
                activity.adapter.removeFriendItem(activity.selectedContact);
                break;
            // Finishes the initial load: sets the empty-state texts, sorts and rebinds the list,
            // then closes the loading dialog.
            case 3:
                if (activity.friendList.size() > 0) {                
                    activity.noFriendLayout.setVisibility(View.GONE);
                } else {
                    activity.noFriendLayout.setVisibility(View.VISIBLE);
                }
                
                activity.noText.setText(R.string.friend_maybe_empty);
                SpannableString spStr = new SpannableString(activity.getString(R.string.friend_maybe_no));
                // The link span covers the whole note text, from index 0 to its length.
                spStr.setSpan(new LinkSpan(""), 0, activity.getString(R.string.friend_maybe_no).length(), 
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                activity.emptyNoteText.setText(spStr);
                Collections.sort(activity.friendList);
                activity.adapter.setItems(activity.friendList);
                activity.adapter.notifyDataSetChanged();
                
                // Checked because the loading dialog may not exist or may already be closed.
                if(activity.loadingDialog!=null && activity.loadingDialog.isShowing()){
                    activity.loadingDialog.dismiss();
                } 
                break;
            case 1002:
                // Same markLoaded, dismissCardLoading, cancelTimeout sequence as 147, followed by the
                // time-reminder message.
                MaybeFriendActivity.markLoaded(activity);
                MaybeFriendActivity.dismissCardLoading(activity);
                MaybeFriendActivity.cancelTimeout(activity);
                Toast.makeText(activity, R.string.card_find_time_remind, Toast.LENGTH_SHORT).show();
                
                break;
        }
    }

    private MaybeFriendActivity activity;
}
