/*
 * Binds ContactItem rows to the chatlogs_item layout, either on the chat log screen or, when the
 * context is a ChatLogsDeleteActivity, on its delete screen. getView reuses a ChatLogViewHolder
 * kept in the row's tag. It fills the name through rowName and the avatar through findContact and
 * AvatarCache, sets the badge, draft mark and time, and passes the last message to showPreview.
 * rowName and findContact both start from firstNumber, the first entry of item.groups. Selection
 * is read from ChatLogsDeleteActivity's static maps each time a row is drawn, so the list has to
 * be notified after those maps change.
 */
package com.huawei.hotalk.ui.homepage.chatlog;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.logic.avatar.AvatarCache;
import com.huawei.hotalk.logic.contact.LocalContactCache;
import com.huawei.hotalk.logic.model.ContactItem;
import com.huawei.hotalk.logic.model.ContactRecord;
import com.huawei.hotalk.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of the chat log screen and of its delete screen: avatar, name, time, unread count, draft
 * mark and a preview of the last message. sortOrder 1 is a single chat, 2 a broadcast list, 3
 * the friend recommendations and 4 an unsent draft.
 */
public final class ChatLogsAdapter extends BaseAdapter
{
    Context context;
    /** Rows of the chat log screen. */
    public ArrayList chatLogs;
    /** Unsent messages of the chat log screen. */
    public ArrayList drafts;
    /** Rows of the delete screen. */
    public ArrayList items;
    /**
     * Fixed at construction by the class of the context. It picks the list that rows() reads and
     * turns on the selection backgrounds.
     */
    private final boolean deleteMode;
    /**
     * Passed to CommonUtil.setEmojiSpans for every text preview, so it lives as long as the
     * adapter does.
     */
    private HashMap spanCache = new HashMap();

    public ChatLogsAdapter( Context context,ArrayList chatLogs,ArrayList drafts )
    {
        this.context = context;
        this.chatLogs = chatLogs;
        // items starts as the same list object as chatLogs, not a copy; reassigning either public
        // field later leaves the other pointing at the old list.
        this.items = chatLogs;
        this.drafts = drafts;
        this.deleteMode = context instanceof ChatLogsDeleteActivity;
    }

    /**
     * Count, item and view all go through here, so on each screen they read the same list.
     */
    private ArrayList rows()
    {
        return deleteMode ? items : chatLogs;
    }

    public final int getCount()
    {
        // A null list counts as empty, so the list view shows no rows instead of failing on
        // size().
        return rows() == null ? 0 : rows().size();
    }

    public final Object getItem( int position )
    {
        return rows().get(position);
    }

    public final long getItemId( int position )
    {
        // The position doubles as the id, so ids move whenever rows are added or removed.
        return position;
    }

    public final View getView( int position,View convertView,ViewGroup parent )
    {
        ChatLogViewHolder holder;
        // A new row looks up its views once and keeps them in the holder under the default tag; a
        // recycled row only reads the holder back.
        if( convertView == null )
        {
            convertView = LayoutInflater.from(context).inflate(R.layout.chatlogs_item,parent,false);
            holder = new ChatLogViewHolder(this);
            holder.deleteLayout = (RelativeLayout)convertView.findViewById(R.id.chatlogs_item_view);
            holder.itemLayout = (RelativeLayout)convertView.findViewById(R.id.chatlogs_item_layout);
            holder.extraLayout = (RelativeLayout)convertView.findViewById(R.id.group_heads);
            holder.avatarView = (ImageView)convertView.findViewById(R.id.group_head_1);
            // One avatar per row: it takes the whole avatar area.
            ViewGroup.LayoutParams params = holder.avatarView.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            holder.avatarView.setLayoutParams(params);
            holder.nameText = (TextView)convertView.findViewById(R.id.chatlogs_friend_name);
            holder.contentText = (TextView)convertView.findViewById(R.id.chatlogs_friend_log);
            holder.typeIcon = (ImageView)convertView.findViewById(R.id.chatlogs_content);
            holder.timeText = (TextView)convertView.findViewById(R.id.chatlogs_time);
            holder.countText = (TextView)convertView.findViewById(R.id.chatlogs_friend_unreadnum);
            holder.titleText = (TextView)convertView.findViewById(R.id.draft);
            holder.dateText = (TextView)convertView.findViewById(R.id.chatlogs_status);
            holder.muteIcon = (ImageView)convertView.findViewById(R.id.group_chat_notify_close_icon);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ChatLogViewHolder)convertView.getTag();
        }
        // Sizes are applied on every bind, so a change to the GlobalState sizes also reaches
        // recycled rows on the next redraw.
        holder.nameText.setTextSize(GlobalState.nameTextSize);
        holder.contentText.setTextSize(GlobalState.logTextSize);
        holder.timeText.setTextSize(GlobalState.timeTextSize);

        ContactItem item = (ContactItem)rows().get(position);
        // ChatLogsActivity reads the row's item under this key.
        convertView.setTag(R.layout.invite_friend_item, item);
        // A null item still gets its null tag, but the recycled row keeps its earlier texts and
        // images.
        if( item == null )
            return convertView;

        holder.nameText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        holder.nameText.setText(rowName(item));
        // Cleared first so that a recycled row never keeps the previous row's avatar if the case
        // below does not set one.
        holder.avatarView.setImageBitmap(null);
        switch( item.sortOrder )
        {
            case 1:
                ContactRecord contact = findContact(item);
                Bitmap avatar = null;
                if( contact != null )
                {
                    // Only a row whose number or name matches a local contact can get a cached
                    // avatar; a miss or a null bitmap falls back to the plain list icon.
                    avatar = AvatarCache.getInstance(context.getApplicationContext()).getAvatar(contact);
                }
                if( avatar != null )
                {
                    holder.avatarView.setImageBitmap(avatar);
                }
                else
                {
                    holder.avatarView.setImageResource(R.drawable.icon_avatar_list);
                }
                break;
            case 2:
                holder.avatarView.setImageResource(R.drawable.icon_avatar_list_group);
                break;
            case 3:
                holder.avatarView.setImageResource(R.drawable.icon_avatar_list_friends);
                break;
            default:
                holder.avatarView.setImageResource(R.drawable.icon_avatar_list);
                break;
        }
        // Set on every bind so a recycled avatar area never carries the item of an earlier row.
        holder.extraLayout.setTag(item);
        // The member list of a broadcast opens from its avatar, outside the delete screen.
        if( !deleteMode && item.sortOrder == 2 )
        {
            holder.extraLayout.setOnClickListener(new MemberClickListener(this));
        }
        else
        {
            // A recycled row may still hold the listener of an earlier broadcast row, so it is
            // removed. Setting a null listener alone leaves the view clickable, hence
            // setClickable(false).
            holder.extraLayout.setOnClickListener(null);
            holder.extraLayout.setClickable(false);
        }

        // unread 0 hides the badge; 100 or more shows "99+"
        if( item.unread <= 0 )
        {
            holder.countText.setVisibility(View.GONE);
        }
        else
        {
            holder.countText.setVisibility(View.VISIBLE);
            // For example, unread 7 shows "7", 99 shows "99" and 100 or 250 show "99+".
            holder.countText.setText(item.unread < 100 ? String.valueOf(item.unread) : "99+");
        }
        // The draft mark shows for a draft row (4) and for any row whose title is not empty,
        // whatever its type.
        if( item.sortOrder == 4 || !TextUtils.isEmpty(item.title) )
        {
            holder.titleText.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.titleText.setVisibility(View.GONE);
        }
        // signature holds the last message time in milliseconds
        if( item.signature != null && item.signature.trim().length() > 0 )
        {
            // CommonUtil.formatRelativeDate turns the stored millisecond string into text relative
            // to now; an empty or blank value shows no time.
            holder.timeText.setText(CommonUtil.formatRelativeDate(item.signature,context));
        }
        else
        {
            holder.timeText.setText("");
        }
        // The status text and mute icon are hidden on every bind, so a recycled row cannot keep
        // them showing.
        holder.dateText.setVisibility(View.GONE);
        holder.muteIcon.setVisibility(View.INVISIBLE);
        showPreview(holder, item);

        // On the delete screen a chosen row shows the selected colour.
        if( deleteMode && !isSelected(item) )
        {
            holder.deleteLayout.setBackgroundResource(R.drawable.chatlogs_delete_item_bg);
            holder.deleteLayout.setSelected(false);
        }
        else if( deleteMode )
        {
            holder.deleteLayout.setBackgroundResource(R.drawable.chatlogs_item_selector);
            holder.deleteLayout.setSelected(true);
        }
        else
        {
            holder.deleteLayout.setBackgroundResource(R.drawable.chatlogs_item_selector);
            holder.deleteLayout.setSelected(false);
        }
        return convertView;
    }

    /**
     * avatarUrl holds the last message; weight is its type: 1 text, 2 picture, 3 location, 4
     * card, 5 voice, 6 plain text, 9 video.
     */
    private void showPreview( ChatLogViewHolder holder,ContactItem item )
    {
        // 0 means no icon. Only types 2, 3, 4, 5 and 9 set one, so types 1, 6 and any unknown type
        // fall through to the text preview.
        int icon = 0;
        switch( item.weight )
        {
            case 2:
                icon = R.drawable.icon_images;
                break;
            case 3:
                icon = R.drawable.icon_map;
                break;
            case 4:
                icon = R.drawable.icon_card;
                break;
            case 5:
                icon = R.drawable.icon_sound;
                break;
            case 9:
                icon = R.drawable.icon_camera;
                break;
            default:
                break;
        }
        // An icon replaces the text: the text view is hidden but keeps its old content.
        if( icon != 0 )
        {
            holder.contentText.setVisibility(View.GONE);
            holder.typeIcon.setVisibility(View.VISIBLE);
            holder.typeIcon.setImageResource(icon);
            return;
        }
        holder.typeIcon.setVisibility(View.GONE);
        // With no preview text the row shows neither icon nor text.
        if( TextUtils.isEmpty(item.avatarUrl) )
        {
            holder.contentText.setVisibility(View.GONE);
            return;
        }
        holder.contentText.setVisibility(View.VISIBLE);
        // Type 6 is shown as it is; every other text type is passed through
        // CommonUtil.findBracketPositions and setEmojiSpans at size 16, sharing spanCache.
        if( item.weight == 6 )
        {
            holder.contentText.setText(item.avatarUrl);
        }
        else
        {
            SpannableString span = new SpannableString(item.avatarUrl);
            int[] indices = CommonUtil.findBracketPositions(span);
            holder.contentText.setText(CommonUtil.setEmojiSpans(span, indices, context, 16, spanCache));
        }
    }

    private String rowName( ContactItem item )
    {
        switch( item.sortOrder )
        {
            case 1:
                // The local contact's name first, then the nickname, the solnora id, the number.
                ContactRecord contact = findContact(item);
                if( contact != null && !TextUtils.isEmpty(contact.name) )
                {
                    return contact.name;
                }
                if( !TextUtils.isEmpty(item.pinyin) )
                {
                    return item.pinyin;
                }
                if( !TextUtils.isEmpty(item.name) )
                {
                    return item.name;
                }
                return firstNumber(item);
            case 2:
                // A broadcast row shows its pinyin field, else its numbers joined by commas:
                // groups ["a", "b"] gives "a,b", and a null list gives "".
                if( !TextUtils.isEmpty(item.pinyin) )
                {
                    return item.pinyin;
                }
                return TextUtils.join(",", item.groups == null ? new ArrayList() : item.groups);
            case 3:
                return context.getString(R.string.recommend_friend_chatlogname);
            default:
                // Draft rows and unknown types show the pinyin field, or "" when it is null.
                return item.pinyin == null ? "" : item.pinyin;
        }
    }

    /**
     * Returns "" rather than null for a null list, an empty list or a null first entry, so callers
     * can test length() directly.
     */
    private String firstNumber( ContactItem item )
    {
        if( item.groups != null && item.groups.size() > 0 && item.groups.get(0) != null )
        {
            return (String)item.groups.get(0);
        }
        return "";
    }

    /**
     * A number is looked up with findContactOrRemote. Only a row without a number falls back to
     * its name, through findContactBySolnoraId. With neither the result is null and the row gets
     * the default avatar.
     */
    private ContactRecord findContact( ContactItem item )
    {
        LocalContactCache contacts = LocalContactCache.getInstance(context);
        String number = firstNumber(item);
        if( number.length() > 0 )
        {
            return contacts.findContactOrRemote(number);
        }
        if( !TextUtils.isEmpty(item.name) )
        {
            return contacts.findContactBySolnoraId(item.name);
        }
        return null;
    }

    /**
     * The delete screen keeps chats by name and SMS threads (no name) by thread id.
     */
    private boolean isSelected( ContactItem item )
    {
        // The name map is checked first. A row with a null name, or one whose name is not in that
        // map, is then looked up by its position in selectedThreads.
        if( item.name != null && ChatLogsDeleteActivity.selectedItems.containsKey(item.name) )
        {
            return true;
        }
        return ChatLogsDeleteActivity.selectedThreads.containsKey(item.position);
    }
}
