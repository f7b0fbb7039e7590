/*
 * Shows a tapped location message. The checks run in a fixed order: external storage must be
 * mounted, then a maps web URL built from the first two location parts is used, then an alternate
 * navigation intent carrying the stored position, and otherwise a toast. Because of this order, a
 * device that has both viewers always gets the maps URL.
 */
package com.huawei.hotalk.ui.chat.groupChat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.solnora.R;
import com.huawei.hotalk.logic.model.OutboxMessage;
import com.huawei.hotalk.util.CommonUtil;

final class LocationClickListener implements View.OnClickListener {
    private final String[] locationParts;
    private final String position;
    private final OutboxMessage message;
    private GroupChatActivity activity;

    LocationClickListener(GroupChatActivity activity, String[] locationParts, final String position, final OutboxMessage message) {
        this.activity = activity;
        this.locationParts = locationParts;
        this.position = position;
        this.message = message;
    }

    @Override
    public final void onClick(View v) {
        if (!CommonUtil.isExternalStorageMounted()) {
            Toast.makeText(activity, R.string.chat_loc_nosdcard,
                    Toast.LENGTH_SHORT).show();
        } else if (CommonUtil.isGoogleMapsAvailable()) {
            StringBuffer buffer = new StringBuffer();
            // locationParts must hold at least two elements, which are joined by a comma in the
            // query; parts "12.5" and "45.1" give q=12.5,45.1.
            buffer.append("http://maps.google.com/maps?q=")
                    .append(locationParts[0]).append(",")
                    .append(locationParts[1]);
            CommonUtil.openFile(activity, Intent.ACTION_VIEW, buffer.toString(), "map/*");
        }else if(CommonUtil.isSydedexAvailable()) {
            Bundle bundle = new Bundle();
            // With a null position the bundle stays empty, so neither the position nor msgStatus
            // is sent; the receiver must read the key spelled "postion" exactly as written here.
            if (position != null) {
                bundle.putString("postion", position );
                bundle.putInt("msgStatus", message.msgType);
            }
            Intent intent = new Intent("android.intent.action.GET_POSITION_VIEW_AUTONAVI");
            intent.putExtras(bundle);
            // The result comes back to GroupChatActivity's onActivityResult under request code
            // 125.
            activity.startActivityForResult(intent,125);
        }else{
            Toast.makeText(activity, R.string.load_position_not_support,
                    Toast.LENGTH_SHORT).show();
        }
    }
}
