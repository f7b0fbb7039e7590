/*
 * Opens a shared location in a map viewer. External storage must be mounted, and Google Maps is
 * preferred over the second map app. If neither map app is present, a toast says the feature is
 * unsupported.
 */
package com.huawei.hotalk.ui.chat.singleChat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.solnora.R;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.util.CommonUtil;

final class LocationOpenClickListener
  implements View.OnClickListener
{
  private final MessageItem message;
  private final String position;
  private final String[] coordinates;
  private SingleChatActivity activity;

  LocationOpenClickListener(SingleChatActivity activity, String[] coordinates, String position, MessageItem message)
  {
    this.activity = activity;
    this.coordinates = coordinates;
    this.position = position;
    this.message = message;
  }

  @Override
  public final void onClick(View view)
  {
    // Storage is checked before any map app, so without a mounted card no map opens even if one is
    // installed.
    if (!CommonUtil.isExternalStorageMounted()) {
      Toast.makeText(this.activity, R.string.chat_loc_nosdcard, Toast.LENGTH_SHORT).show();
    } else if (CommonUtil.isGoogleMapsAvailable()) {
      StringBuffer buffer = new StringBuffer("http://maps.google.com/maps?q=").append(this.coordinates[0]).append(",").append(this.coordinates[1]);
      CommonUtil.openFile(this.activity, "android.intent.action.VIEW", buffer.toString(), "map/*");
    } else if (CommonUtil.isSydedexAvailable()) {
      Bundle bundle = new Bundle();
      // With a null position the bundle stays empty, so the viewer gets neither the position nor
      // the message type.
      if (position != null) {
        bundle.putString("postion", position);
        bundle.putInt("msgStatus", message.type);
      }
      Intent intent = new Intent("android.intent.action.GET_POSITION_VIEW_AUTONAVI");
      intent.putExtras(bundle);
      // Any result comes back to the activity under request code 125.
      this.activity.startActivityForResult(intent, 125);
    } else {
      Toast.makeText(this.activity, R.string.load_position_not_support, Toast.LENGTH_SHORT).show();
    }
  }
}
