/*
 * Looks up a readable place name for a location carried in a chat message and writes it back into
 * that message. The constructor reads the coordinates from the message's JSON, whether it is a
 * MessageItem or an OutboxMessage. Running the thread reverse-geocodes them, trying Sydedex first
 * and Google Maps second, and stores the text under "positionText". It then dispatches message 121
 * through HandlerRegistry and calls ChatManager with the same message object.
 */
package com.huawei.hotalk.logic.chat;

import android.content.Context;
import android.os.Message;

import com.lorvitro.android.core.ExtraJson;
import com.lorvitro.android.core.NetException;
import com.solnora.R;
import com.huawei.hotalk.handler.HandlerRegistry;
import com.huawei.hotalk.logic.broadcast.ChatManager;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.logic.model.OutboxMessage;
import com.huawei.hotalk.util.CommonUtil;
import com.sydedex.mapapi.GeoPoint;

/**
 * 位置解析线程
 * Parse latitude and longitude into text.
 *
 */
public final class PositionTextLoader extends Thread {
    
    /**
     * Context object.
     */
    private Context context = null;

    /**
     * The target object which to be parsed.
     */
    private Object object = null;
    
    /**
     * Data of position.
     */
    private ExtraJson extras;

    /**
     * Latitude value of position.
     */
    private String latitude = null;
    
    /**
     * Longitude value of position.
     */
    private String longitude = null;

    /**
     * The JSON comes from MessageItem.text or OutboxMessage.sid, and "position" is split at its
     * first comma, so "31.2,121.5" gives latitude "31.2" and longitude "121.5". A NetException is
     * only printed, which leaves both coordinates null so that run changes nothing.
     */
    public PositionTextLoader(Context context, Object object) {
        this.context = context.getApplicationContext();
        this.object = object;
        if (object instanceof MessageItem) {
            if (((MessageItem) object).text != null) {
                try {
                    extras = new ExtraJson(((MessageItem) object).text);
                    String position = extras.getString("position");
                    if (position != null) {
                        latitude = position.substring(0, position.indexOf(","));
                        longitude = position.substring(position.indexOf(",") + 1);
                    }
                } catch (NetException netexc) {
                    netexc.printStackTrace();
                }
            }
        } else if (object instanceof OutboxMessage) {
            try {
                extras = new ExtraJson(((OutboxMessage) object).sid);
                String position = extras.getString("position");
                if (position != null) {
                    latitude = position.substring(0, position.indexOf(","));
                    longitude = position.substring(position.indexOf(",") + 1);
                }
            } catch (NetException netexc) {
                netexc.printStackTrace();
            }
        }
    }

    @Override
    public synchronized void run() {
        super.run();

        // Text stays null when either coordinate is missing, and that skips the whole update
        // below.
        String text = null;
        if (latitude != null && longitude != null) {
            text = "";
            boolean isMapAvailable = false;
            if (CommonUtil.isSydedexAvailable()) {
                isMapAvailable = true;
                // Degrees become whole microdegrees with a truncating cast, so 31.2 turns into
                // 31200000.
                int latE6 = (int) (new Double(latitude).doubleValue() * 1E6D);
                int lontE6 = (int) (new Double(longitude).doubleValue() * 1E6D);
                text = CommonUtil.reverseGeocodeSydedex(new GeoPoint(latE6, lontE6, (byte) 0), context);
            }
            // Google Maps is tried only when the text is exactly the empty string. That holds when
            // Sydedex is unavailable or when it returned "".
            if ("".equals(text) && CommonUtil.isGoogleMapsAvailable()) {
                isMapAvailable = true;
                int latE6 = (int) (new Double(latitude).doubleValue() * 1E6D);
                int lontE6 = (int) (new Double(longitude).doubleValue() * 1E6D);
                text = CommonUtil.reverseGeocode(new com.google.android.maps.GeoPoint(latE6,
                        lontE6), context);
            }
            // If at least one map service was available but both lookups gave "", the empty string
            // is kept and still written as positionText.
            if (!isMapAvailable) {
                text = context.getString(R.string.load_position_not_support);
            }

        }
        if (text != null) {
            try {
                if (extras.has("positionText")) {
                    extras.remove("positionText");
                }
                extras.put("positionText", text);
            } catch (NetException netexc) {
                netexc.printStackTrace();
            }
            // The updated JSON goes back into the field it was read from. Message 121 is then
            // dispatched to registry key 2 for a MessageItem or key 3 for an OutboxMessage, before
            // ChatManager is called.
            if(object instanceof MessageItem) {
                ((MessageItem) object).text = extras.toString();
                Message message = new Message();
                message.what = 121;
                message.obj = (MessageItem) object;
                HandlerRegistry.dispatch(2, message);
                ChatManager.getInstance(context).removeMessage((MessageItem) object);
            }else if(object instanceof OutboxMessage) {
                ((OutboxMessage) object).sid = extras.toString();
                Message message = new Message();
                message.what = 121;
                message.obj = (OutboxMessage) object;
                HandlerRegistry.dispatch(3, message);
                ChatManager.getInstance(context).removeConversation((OutboxMessage) object);
            }
        }
    }
}
