/*
 * Opens a location in a map viewer when tapped: it builds a map query URL from the latitude and
 * longitude strings and passes it to CommonUtil.openFile with the VIEW action and a map MIME type.
 */
package com.huawei.hotalk.ui.chat;

import android.content.Context;
import android.view.View;

import com.huawei.hotalk.util.CommonUtil;

final class MapLocationClickListener implements View.OnClickListener {

    private ChatCommonActivity activity;
    private final String latitude;
    private final String longitude;
    private final Context context;
    
    MapLocationClickListener(ChatCommonActivity activity, String latitude, String longitude, Context context) {
        this.activity = activity;
        this.latitude = latitude;
        this.longitude = longitude;
        this.context = context;
    }
    
    @Override
    public final void onClick(View v) {
        // Coordinates are appended as given, so "31.2" and "121.5" give q=31.2,121.5; a null
        // string is appended as the text null.
        StringBuffer locatioinStr = new StringBuffer("http://maps.google.com/maps?q=")
                .append(latitude).append(",").append(longitude);

        CommonUtil.openFile(context, "android.intent.action.VIEW", locatioinStr.toString(),
                "map/*");
    }
}
