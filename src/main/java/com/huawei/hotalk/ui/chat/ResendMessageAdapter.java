/*
 * Backs a list of ChatResendItem rows for ChatMessageResendActivity. setItems replaces the backing
 * list, fixes count at its size at that moment and redraws. getCount returns that stored count
 * rather than the live size, so if the list shrinks without another setItems call, getItem returns
 * null for the rows past its end. Each row shows the item's filePath as its second text and a
 * bracketed status label unless sendCount is 5. It also shows a name and avatar found by looking
 * filePath up as a contact, first directly and then through its solnora id.
 */
package com.huawei.hotalk.ui.chat;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnora.R;
import com.huawei.hotalk.logic.avatar.AvatarCache;
import com.huawei.hotalk.logic.contact.LocalContactCache;
import com.huawei.hotalk.logic.model.ContactRecord;
import com.huawei.hotalk.logic.pinyin.ContactInfoManager;

import java.util.ArrayList;

public final class ResendMessageAdapter extends BaseAdapter {
    private ChatMessageResendActivity activity;
    private int unusedIndex = 0;
    /**
     * Added to position in getItem and getItemId. Every assignment shown sets it to 0, so
     * positions map straight to list indexes.
     */
    private int offset = 0;
    /**
     * The size captured by setItems. getCount reports this value, not items.size().
     */
    private int count = 0;
    private ArrayList items = new ArrayList();

    public ResendMessageAdapter(ChatMessageResendActivity chatMessageResendActivity) {
        this.activity = chatMessageResendActivity;
        this.offset = 0;
        this.count = 0;
    }

    public final void setItems(ArrayList arrayList) {
        this.items = arrayList;
        this.offset = 0;
        this.count = this.items.size();
        notifyDataSetChanged();
    }

    @Override
    public final int getCount() {
        return this.count;
    }

    @Override
    public final Object getItem(int position) {
        // Returns null for an empty list or an index past the end, so getView has to accept a null
        // item. Example: offset 0, size 3, position 3 gives null.
        return this.items.size() == 0 ? null : this.offset + position < this.items.size() ? this.items.get(this.offset + position) : null;
    }

    @Override
    public final long getItemId(int position) {
        return (long) (this.offset + position);
    }

    @Override
    public final View getView(int position, View view, ViewGroup viewGroup) {
        // phoneBySolnoraId first holds the status text chosen in the switch and is reused later
        // for the number returned by the solnora id lookup.
        String phoneBySolnoraId;
        String label;
        ChatItemHolder chatItemHolder;
        ChatResendItem chatResendItem = (ChatResendItem) getItem(position);
        // A new row inflates its layout and caches the four child views in a ChatItemHolder tag. A
        // recycled row reuses its holder, so each view has to be set again below. When the item is
        // null, the recycled row is returned unchanged.
        if (view == null) {
            chatItemHolder = new ChatItemHolder(this);
            view = LayoutInflater.from(this.activity.appContext).inflate(R.layout.chat_resend_message_item, viewGroup, false);
            chatItemHolder.icon = (ImageView) view.findViewById(R.id.resend_friend_image);
            chatItemHolder.nameView = (TextView) view.findViewById(R.id.resend_friend_name);
            chatItemHolder.timeView = (TextView) view.findViewById(R.id.resend_friend_phone);
            chatItemHolder.contentView = (TextView) view.findViewById(R.id.resend_message_status);
            view.setTag(chatItemHolder);
        } else {
            chatItemHolder = (ChatItemHolder) view.getTag();
        }
        if (chatResendItem != null) {
            chatItemHolder.timeView.setText(chatResendItem.filePath);
            // A sendCount of 5 hides the status line. Any other value shows it, and a value
            // outside 1 to 6 gives empty status text.
            if (5 == chatResendItem.sendCount) {
                chatItemHolder.contentView.setVisibility(View.GONE);
            } else {
                chatItemHolder.contentView.setVisibility(View.VISIBLE);
                switch (chatResendItem.sendCount) {
                    case 1:
                        phoneBySolnoraId = this.activity.getString(R.string.chat_detail_sending);
                        break;
                    case 2:
                        phoneBySolnoraId = this.activity.getString(R.string.chat_detail_delivered);
                        break;
                    case 3:
                        phoneBySolnoraId = this.activity.getString(R.string.chat_detail_sended);
                        break;
                    case 4:
                        phoneBySolnoraId = this.activity.getString(R.string.chat_detail_readed);
                        break;
                    case 5:
                        phoneBySolnoraId = this.activity.getString(R.string.chat_detail_fail);
                        break;
                    case 6:
                        phoneBySolnoraId = this.activity.getString(R.string.chat_detail_waitting);
                        break;
                    default:
                        phoneBySolnoraId = "";
                        break;
                }
                // A retryCount of 0 puts the app_name string before the status, and any other
                // value puts chat_edit_sms there. For example, retryCount 2 and sendCount 1 show
                // chat_edit_sms followed by chat_detail_sending, inside brackets.
                label = chatResendItem.retryCount == 0 ? new StringBuilder(String.valueOf(this.activity.getString(R.string.app_name))).append(phoneBySolnoraId).toString() : new StringBuilder(String.valueOf(this.activity.getString(R.string.chat_edit_sms))).append(phoneBySolnoraId).toString();
                chatItemHolder.contentView.setText("[" + label + "]");
            }
            // filePath is tried as a contact key first. If that finds nothing, it is mapped to a
            // phone number through getPhoneBySolnoraId and the lookup is retried with that number.
            ContactRecord findContactOrRemote = LocalContactCache.getInstance(this.activity.appContext).findContactOrRemote(chatResendItem.filePath);
            if (findContactOrRemote == null) {
                phoneBySolnoraId = ContactInfoManager.getInstance(this.activity.appContext).getPhoneBySolnoraId(chatResendItem.filePath);
                if (phoneBySolnoraId != null) {
                    findContactOrRemote = LocalContactCache.getInstance(this.activity.appContext).findContactOrRemote(phoneBySolnoraId);
                }
            }
            if (findContactOrRemote != null) {
                // A null or whitespace-only nickname falls back to filePath, the same text used
                // when no contact is found.
                if (findContactOrRemote.nickname == null || "".equals(findContactOrRemote.nickname.trim())) {
                    chatItemHolder.nameView.setText(chatResendItem.filePath);
                } else {
                    chatItemHolder.nameView.setText(findContactOrRemote.nickname);
                }
                Bitmap avatar = AvatarCache.getInstance(this.activity.appContext).getAvatar(findContactOrRemote);
                // Uses the default list icon when the avatar cache has no bitmap for the contact.
                if (avatar != null) {
                    chatItemHolder.icon.setImageBitmap(avatar);
                } else {
                    chatItemHolder.icon.setImageResource(R.drawable.icon_avatar_list);
                }
            } else {
                chatItemHolder.nameView.setText(chatResendItem.filePath);
                chatItemHolder.icon.setImageResource(R.drawable.icon_avatar_list);
            }
        }
        return view;
    }
}
