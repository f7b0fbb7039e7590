/*
 * Opens EditMyGroupActivity for the group row that was clicked. It reads the SessionItem from the
 * view's tag and passes the group id and a room name in a Bundle.
 */
package com.huawei.hotalk.ui.homepage.group;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.huawei.hotalk.logic.model.SessionItem;
import com.huawei.hotalk.ui.invite.EditMyGroupActivity;
import com.huawei.hotalk.util.CommonUtil;

final class OpenGroupEditListener implements android.view.View.OnClickListener 
{
	private GroupListAdapter adapter;

    OpenGroupEditListener( GroupListAdapter adapter )
    {
        this.adapter = adapter;
    }

    public final void onClick( View v ) 
    {
        SessionItem item = (SessionItem) v.getTag();
        Intent it = new Intent();
        it.setClass(adapter.context, EditMyGroupActivity.class);
        
        Bundle bundle = new Bundle();
        bundle.putString("come_page","multichat_page");
        bundle.putString("group_id", item.name);
        // TextUtils.isEmpty covers both null and "", so a group with no nick gets a name that
        // CommonUtil.joinIds builds from its id.
        if(!TextUtils.isEmpty(item.nick)){
        	bundle.putString("room_name", item.nick);
        }else{
        	bundle.putString("room_name", CommonUtil.joinIds(item.name));
        }
		bundle.putString("enter_from",  "chatlogs_main");
        
        it.putExtras(bundle);
        // A failed launch is caught and its stack trace printed, so the click does not crash the
        // list.
        try {
        	adapter.context.startActivity(it);
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
}
