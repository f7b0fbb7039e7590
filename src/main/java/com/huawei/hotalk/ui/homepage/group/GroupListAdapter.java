package com.huawei.hotalk.ui.homepage.group;

import android.content.Context;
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
import com.huawei.hotalk.logic.group.GroupManager;
import com.huawei.hotalk.logic.model.ContactRecord;
import com.huawei.hotalk.logic.model.SessionItem;
import com.huawei.hotalk.logic.pinyin.ContactInfoManager;
import com.huawei.hotalk.util.CommonUtil;
import com.huawei.hotalk.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter for group sessions. Each row shows up to four member avatars, an unread badge, a
 * relative time, a name and a preview of the last message. In delete mode, itemLayout follows
 * selectedIds.
 */
public final class GroupListAdapter extends BaseAdapter
{
    public ArrayList groups;
    private int itemLayoutRes;
    Context context;
    private String filter = null;
    private HashMap spanCache = new HashMap();
    private ArrayList selectedIds;

    /**
     * groups and ids are kept by reference, so the caller's later changes to those lists appear on
     * the next redraw.
     */
    public GroupListAdapter( Context context,ArrayList groups,ArrayList ids )
    {
        this.context = context;
        this.groups = groups;
        this.itemLayoutRes = R.layout.chatlogs_item;
        this.selectedIds = ids;
    }

    public final int getCount()
    {
        return this.groups.size();
    }

    public final Object getItem( int position )
    {
        return this.groups.get(position);
    }

    public final long getItemId( int position )
    {
        // Row ids are positions, so an item's id changes when the list is re-sorted.
        return position;
    }

    public final View getView( int position,View convertView,ViewGroup parent )
    {
        GroupItemViewHolder holder = null;
        // A row view is inflated once, and its child views are cached in a holder. Recycled views
        // reuse that holder, so every field below must be set on each call, or values from another
        // row remain.
        if(convertView == null)
        {
            convertView = LayoutInflater.from(context).inflate(this.itemLayoutRes,parent,false);
            holder = new GroupItemViewHolder(GroupListAdapter.this);

            holder.headsLayout = (RelativeLayout)convertView.findViewById(R.id.group_heads);
            holder.head1 = (ImageView)convertView.findViewById(R.id.group_head_1);
            holder.head2 = (ImageView)convertView.findViewById(R.id.group_head_2);
            holder.head3 = (ImageView)convertView.findViewById(R.id.group_head_3);
            holder.head4 = (ImageView)convertView.findViewById(R.id.group_head_4);
            holder.nameView = (TextView)convertView.findViewById(R.id.chatlogs_friend_name);
            holder.logView = (TextView)convertView.findViewById(R.id.chatlogs_friend_log);
            holder.contentView = (ImageView)convertView.findViewById(R.id.chatlogs_content);
            holder.timeView = (TextView)convertView.findViewById(R.id.chatlogs_time);
            holder.unreadView = (TextView)convertView.findViewById(R.id.chatlogs_friend_unreadnum);
            holder.draftView = (TextView)convertView.findViewById(R.id.draft);
            holder.statusView = (TextView)convertView.findViewById(R.id.chatlogs_status);
            holder.notifyCloseIcon = (ImageView)convertView.findViewById(R.id.group_chat_notify_close_icon);
            holder.itemLayout = (RelativeLayout)convertView.findViewById(R.id.chatlogs_item_layout);
            holder.itemView = (RelativeLayout) convertView.findViewById(R.id.chatlogs_item_view);
            
            convertView.setTag(holder);
        }
        else {
        	holder = (GroupItemViewHolder)convertView.getTag();
		}
        
        // The sizes are reapplied on every bind so that a recycled row picks up the current global
        // setting.
        holder.nameView.setTextSize(GlobalState.nameTextSize);
        holder.logView.setTextSize(GlobalState.logTextSize);
        holder.timeView.setTextSize(GlobalState.timeTextSize);
        holder.statusView.setTextSize(GlobalState.logTextSize);

        SessionItem group = (SessionItem)this.groups.get(position);
        // Stored under a resource-id key so that it does not replace the holder tag set above.
        convertView.setTag(R.layout.invite_friend_item, group);

        // A null item returns the row with only the text sizes updated.
        if(group == null)
            return convertView;

        holder.headsLayout.setTag(group);
        // A click listener is attached only outside delete mode.
        if( !GlobalState.inGroupDelete )
        {
            holder.headsLayout.setOnClickListener(new OpenGroupEditListener(this));
        }

        // score is the unread count. 0 hides the badge, values below 100 show as they are, and 100
        // or more show as "99+", e.g. 250 becomes "99+".
        if(group.score == 0)
        {
            holder.unreadView.setVisibility(View.GONE);
        }
        else
        {
            holder.unreadView.setVisibility(View.VISIBLE);
            if(group.score < 100) 
            {
                holder.unreadView.setText(new StringBuilder().append(group.score).toString());
            }
            
            else if(group.score >= 100) 
            {
                holder.unreadView.setText("99+");
            }
        }

        if(!(TextUtils.isEmpty(group.note)))
		{
            holder.draftView.setVisibility(View.VISIBLE);
        }
        else
        {
        	holder.draftView.setVisibility(View.GONE);
        }

        // phone holds the last activity time as millisecond text. When it is empty, the current
        // time is formatted instead.
        if( group.phone != null && group.phone.trim().length() > 0 )
        {
            String newTimeString = CommonUtil.formatRelativeDate(group.phone,context);
            holder.timeView.setText(newTimeString);
        }
        else
        {
            String newTimeString = CommonUtil.formatRelativeDate(new StringBuilder(String.valueOf(System.currentTimeMillis())).toString(),context);
            holder.timeView.setText(newTimeString);
        }
        
        holder.nameView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        holder.headsLayout.setVisibility(View.VISIBLE);

        // Member ids fill the four avatar slots, and a null array clears all four. The loop reads
        // ids[0] to ids[3], so a non-null array needs at least four entries, with null or blank
        // ones for empty slots.
        String[] ids = GroupManager.getInstance(context).getTopMemberIds(group.name);
        if( ids == null )
        {
            holder.head1.setImageBitmap(null);
            holder.head2.setImageBitmap(null);
            holder.head3.setImageBitmap(null);
            holder.head4.setImageBitmap(null);
        }
        else
        {
            for(int i = 0;i < 4;i++)
            {
                if( ids[i] != null && ids[i].trim().length() > 0 )
                {
                	String phone = ContactInfoManager.getInstance(context).getSolnoraIdByPhone(ids[i]);
                    ContactRecord contact = LocalContactCache.getInstance(context).findContactOrRemote(phone);

                    //当contact为空时
                    if(contact == null) 
                    {
                        // With no contact found, a placeholder record maps the normalized
                        // looked-up id to the member id, so the avatar cache still has a record to
                        // draw from.
                        contact = new ContactRecord();
                        contact.aliases.put(StringUtil.normalize(phone), ids[i]);
                    }
                    switch (i)
                    {
                        case 0:
                            holder.head1.setImageBitmap(AvatarCache.getInstance(context.getApplicationContext()).getAvatar(contact));
                            break;
                        case 1:
                            holder.head2.setImageBitmap(AvatarCache.getInstance(context.getApplicationContext()).getAvatar(contact));
                            break;
                        case 2:
                            holder.head3.setImageBitmap(AvatarCache.getInstance(context.getApplicationContext()).getAvatar(contact));
                            break;
                        case 3:
                            holder.head4.setImageBitmap(AvatarCache.getInstance(context.getApplicationContext()).getAvatar(contact));
                            break;
                        default:

                    }
                }
                else
                {
                    if( i == 0 )
                    {
                        holder.head1.setImageBitmap(null);
                    }
                    else if( i == 1 )
                    {
                        holder.head2.setImageBitmap(null);
                    }
                    else if( i == 2 )
                    {
                        holder.head3.setImageBitmap(null);
                    }
                    else if( i == 3 )
                    {
                        holder.head4.setImageBitmap(null);
                    }
                }
            }
        }

        // With no sendingList, the icon's visibility is left as it was.
        if( GlobalState.sendingList != null )
        {
            if( GlobalState.sendingList.contains(group.name) )
            {
                holder.notifyCloseIcon.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.notifyCloseIcon.setVisibility(View.INVISIBLE);
            }
        }
        
        // A syncState above 1 is added in brackets, e.g. nick "Team" with syncState 3 shows as
        // "Team(3)".
        if(group.syncState > 1)
        {
            if(!TextUtils.isEmpty(group.nick))
            {
                holder.nameView.setText(group.nick+"("+group.syncState+")");
            }else{
                holder.nameView.setText(CommonUtil.joinIds(group.name)+"("+group.syncState+")");
            }
        }else {
        	//设置群名称，如果没有则由群成员名称组提
            if(!(TextUtils.isEmpty(group.nick))){
                holder.nameView.setText(group.nick);
            }else{
                holder.nameView.setText(CommonUtil.joinIds(group.name));
            }
		}

        // A preview is shown when there is last-message text or the type is not 1. Type 1 with no
        // text hides the whole preview area.
        if( (group.email != null && group.email.trim().length() > 0) || 1 != group.version )
        {
            // rating 1 to 6 picks a delivery status label, and any other value gives an empty
            // label.
            int StatusInt = group.rating;
            String StatusString = "";
            switch(StatusInt)
            {
                case 1:
                	StatusString = context.getString(R.string.chat_log_status_sending);
                    break;
                case 2:
                	StatusString = context.getString(R.string.chat_log_status_delivered);
                    break;
                case 3:
                	StatusString = context.getString(R.string.chat_log_status_sended);
                    break;
                case 4:
                	StatusString = context.getString(R.string.chat_log_status_readed);
                    break;
                case 5:
                	StatusString = context.getString(R.string.chat_log_status_fail);
                    break;
                case 6:
                	StatusString = context.getString(R.string.chat_log_status_wait);
                    break;
                default:
                	StatusString = "";
            }
            // version picks the preview. 1 is text with emoji spans, 2, 3, 4, 5 and 9 show
            // icon_images, icon_map, icon_card, icon_sound and icon_camera, and 6 is plain text
            // without a status. Other values hide the preview.
            switch (group.version)
            {
                case 1:
                    // Only reached with non-empty email text, since type 1 without text takes the
                    // else branch above.
                    SpannableString span = new SpannableString(group.email);
                    int[] indices = CommonUtil.findBracketPositions(span);
                    if (spanCache == null) {
                        spanCache = new HashMap();
                    }
                    span = CommonUtil.setEmojiSpans(span, indices, context, 16, spanCache);

                    // The status label is shown only when age is 1.
                    if ( group.age == 1 ){
                        holder.statusView.setVisibility(View.VISIBLE);
                        holder.statusView.setText(StatusString);
                    }else {
                        holder.statusView.setVisibility(View.GONE);
                    }
                    holder.logView.setVisibility(View.VISIBLE);
                    holder.contentView.setVisibility(View.GONE);
                    holder.logView.setText(span);
                    break;
                case 2:
                    if ( group.age == 1 ){
                        holder.statusView.setVisibility(View.VISIBLE);
                        holder.statusView.setText(StatusString);
                       
                    }else {
                    	holder.statusView.setVisibility(View.GONE);
                    }
                    holder.logView.setVisibility(View.GONE);
                    holder.contentView.setVisibility(View.VISIBLE);
                    holder.contentView.setImageResource(R.drawable.icon_images);
                    break;
                case 3:
                	if ( group.age == 1 ){
                        holder.statusView.setVisibility(View.VISIBLE);
                        holder.statusView.setText(StatusString);
                       
                    }else {
                    	holder.statusView.setVisibility(View.GONE);
                    }
                    holder.logView.setVisibility(View.GONE);
                    holder.contentView.setVisibility(View.VISIBLE);
                    holder.contentView.setImageResource(R.drawable.icon_map);
                    break;
                case 4:
                	if ( group.age == 1 ){
                        holder.statusView.setVisibility(View.VISIBLE);
                        holder.statusView.setText(StatusString);
                       
                    }else {
                    	holder.statusView.setVisibility(View.GONE);
                    }
                    holder.logView.setVisibility(View.GONE);
                    holder.contentView.setVisibility(View.VISIBLE);
                    holder.contentView.setImageResource(R.drawable.icon_card);
                    break;
                case 5:
                	if ( group.age == 1 ){
                        holder.statusView.setVisibility(View.VISIBLE);
                        holder.statusView.setText(StatusString);
                       
                    }else {
                    	holder.statusView.setVisibility(View.GONE);
                    }
                    holder.logView.setVisibility(View.GONE);
                    holder.contentView.setVisibility(View.VISIBLE);
                    holder.contentView.setImageResource(R.drawable.icon_sound);
                    break;
                case 6:
                    holder.statusView.setVisibility(View.GONE);
                    holder.logView.setVisibility(View.VISIBLE);
                    holder.contentView.setVisibility(View.GONE);
                    holder.logView.setText(group.email);
                    break;
                case 9:
                	if ( group.age == 1 ){
                        holder.statusView.setVisibility(View.VISIBLE);
                        holder.statusView.setText(StatusString);
                       
                    }else {
                    	holder.statusView.setVisibility(View.GONE);
                    }
                    holder.logView.setVisibility(View.GONE);
                    holder.contentView.setVisibility(View.VISIBLE);
                    holder.contentView.setImageResource(R.drawable.icon_camera);
                    break;
                default:
                	holder.statusView.setVisibility(View.GONE);
                	holder.logView.setVisibility(View.GONE);
                	holder.contentView.setVisibility(View.GONE);
                	break;
            }
        }
        else
        {
        	holder.statusView.setVisibility(View.GONE);
        	holder.logView.setVisibility(View.GONE);
        	holder.contentView.setVisibility(View.GONE);
        }
        // In delete mode, itemLayout is shown only for rows whose name is in selectedIds. Outside
        // delete mode its visibility is not set.
        if(GlobalState.inGroupDelete)
       {
            holder.itemView.setBackgroundResource(R.drawable.chatlogs_delete_item_bg);
            if(selectedIds.contains(group.name))
            {
                holder.itemLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.itemLayout.setVisibility(View.GONE);
            }
        }
        else
        {
            holder.itemView.setBackgroundResource(R.drawable.chatlogs_item_selector);
        }

        return convertView;
    }
}
