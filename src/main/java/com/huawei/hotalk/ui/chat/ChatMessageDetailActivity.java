/*
 * Shows a details screen for one chat message: its time, its send status, how it was sent, and the
 * attributes of its content, such as text length, image name, resolution and size, position,
 * contact card, or audio and video length and size. onCreate takes the message from the static
 * pendingItem and decides the message kind from its class and the intent extras. It then fills the
 * view fields and calls bindDetails, which sets the shared row widgets through showTime and
 * updateStatus. For a broadcast message, loadRelatedMessages must run before bindDetails because
 * it fills the counters that bindDetails prints.
 */
package com.huawei.hotalk.ui.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvitro.android.core.ExtraJson;
import com.lorvitro.android.core.NetException;
import com.lorvitro.android.util.log.Logger;
import com.solnora.R;
import com.huawei.hotalk.logic.broadcast.BroadcastChatManager;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.logic.model.OutboxMessage;
import com.huawei.hotalk.ui.SolnoraActivity;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Every attribute row (fileAttribute1 to fileAttribute7) is only ever made visible here, never
 * hidden, so a row this code does not fill keeps whatever visibility the chat_message_detail
 * layout gives it.
 */
public class ChatMessageDetailActivity extends SolnoraActivity {

    private final String logTag = "ChatMessageDetailDialog";
    private final int singleType = 1;
    private final int groupType = 2;
    private final int broadcastType = 3;
    /**
     * Set in onCreate to singleType, broadcastType or groupType. It selects the branch in
     * bindDetails and the status wording in updateStatus.
     */
    private int messageType = 0;
    /**
     * Static hand-off slot read once in onCreate. Whoever starts this activity must store a
     * MessageItem or OutboxMessage here first; any other value leaves the screen unfilled.
     */
    public static Object pendingItem = null;
    private boolean stateFlagO = false;
    private boolean stateFlagP = false;
    private boolean stateFlagQ = false;
    private boolean stateFlagR = false;
    /**
     * Filled only by loadRelatedMessages and shown only on broadcast screens. A new activity
     * instance starts them at zero, and each onCreate calls loadRelatedMessages at most once, so
     * the counts do not pile up.
     */
    private int relatedCount = 0;
    private int successCount = 0;
    private int partialCount = 0;

    private TextView timeLabel;
    private TextView timeText;

    private TextView statusLabel;
    private TextView statusText;
    private TextView modeLabel;
    private TextView modeText;
    private Button statusButton;

    private RelativeLayout buttonLayout;

    private RelativeLayout fileAttribute1;
    private TextView fileMessageLabel1;
    private TextView fileMessageText1;
    private RelativeLayout fileAttribute2;
    private TextView fileMessageLabel2;
    private TextView fileMessageText2;
    private RelativeLayout fileAttribute3;
    private TextView fileMessageLabel3;
    private TextView fileMessageText3;
    private RelativeLayout fileAttribute4;
    private TextView fileMessageLabel4;
    private TextView fileMessageText4;

    private RelativeLayout fileAttribute5;
    private TextView fileMessageLabel5;
    private TextView fileMessageText5;
    private RelativeLayout fileAttribute6;
    private TextView fileMessageLabel6;
    private TextView fileMessageText6;
    private RelativeLayout fileAttribute7;
    private TextView fileMessageLabel7;
    private TextView fileMessageText7;

    private long messageTime;
    /**
     * Taken from the "is_from_mmsdb" extra and false when that extra is absent. When true, a
     * broadcast message gets neither the resend button nor the three count rows.
     */
    private boolean fromMmsDb;

    /**
     * singleItem is set for single and broadcast messages, groupItem for group messages.
     * bindDetails reads whichever one messageType selects.
     */
    MessageItem singleItem;
    private OutboxMessage groupItem;
    /**
     * Raw list from BroadcastChatManager. Its entries are cast to MessageItem when counted.
     */
    private ArrayList chatMessages;

    /**
     * Application context, which loadRelatedMessages hands to BroadcastChatManager.getInstance.
     */
    private Context appContext3;

    // Converts an "mm:ss" string into its total number of seconds.
    private static String parseMinutes(String minuteSeconds) {
        String timeStr = "";
        // Only an input of exactly five characters is parsed, and the character at index 2 is
        // skipped without being checked. Null or any other length returns the empty string.
        // Non-digits in the two number fields make Integer.parseInt throw NumberFormatException.
        if (null != minuteSeconds && 5 == minuteSeconds.length()) {
            int minute = Integer.parseInt(minuteSeconds.substring(0, 2));
            int second = Integer.parseInt(minuteSeconds.substring(3, 5));
            // Appending the int to the empty string gives its decimal text. For example, "02:35"
            // gives 2*60+35 = 155, so "155".
            timeStr += minute * 60 + second;
        }
        return timeStr;
    }

    /**
     * Counts the broadcast's per-recipient messages by their subtype. The result feeds the total,
     * success and fail rows that bindDetails shows for broadcasts.
     */
    private void loadRelatedMessages() {
        String origin = null;
        if (singleItem != null) {
            origin = singleItem.origin;
        }
        // With no singleItem, or a null or empty origin, nothing is looked up and all three
        // counters stay 0.
        if (origin != null && !"".equals(origin)) {
            chatMessages = BroadcastChatManager.getInstance(appContext3).getMessageList(origin);
            // A null or empty list also leaves relatedCount at 0, so the total row shows 0.
            if (chatMessages == null || chatMessages.size() <= 0)
                return;
            this.relatedCount = chatMessages.size();
            // Null entries count toward relatedCount but toward neither bucket. Subtypes outside 2
            // to 5 count only in relatedCount.
            for (Object message : chatMessages) {
                if (message != null) {
                    // Example: subtypes [2, 5, 3, 1] give relatedCount 4, successCount 2 and
                    // partialCount 1. The partialCount value is printed in the row labelled with
                    // chat_send_fail_number.
                    if (5 == ((MessageItem) message).subtype) {
                        partialCount++;
                    } else if (3 == ((MessageItem) message).subtype
                            || 2 == ((MessageItem) message).subtype
                            || 4 == ((MessageItem) message).subtype) {
                        successCount++;
                    }
                }
            }
        }
    }

    /**
     * state chooses which rows are visible, and subState chooses the status wording. Any state
     * other than 0 or 1 changes nothing, so the layout's defaults stay.
     */
    private void updateStatus(int state, int subState) {
        // State 0 hides the status rows and the button and shows the mode row instead.
        if (0 == state) {
            statusLabel.setVisibility(View.GONE);
            statusText.setVisibility(View.GONE);
            statusButton.setVisibility(View.GONE);
            buttonLayout.setVisibility(View.GONE);
            modeLabel.setVisibility(View.VISIBLE);
            modeText.setVisibility(View.VISIBLE);
        } else if (1 == state) {
            Logger.debug(logTag, "the message sendMsgStatus is " + subState);
            statusLabel.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.VISIBLE);
            statusButton.setVisibility(View.GONE);
            buttonLayout.setVisibility(View.GONE);
            modeLabel.setVisibility(View.GONE);
            modeText.setVisibility(View.GONE);
            // Broadcast and non-broadcast messages use different subState numbers. For example, 2
            // means sent for a broadcast but delivered otherwise, and 3 means failed for a
            // broadcast but sent otherwise. A subState with no case leaves statusText as it was.
            if (broadcastType == messageType) {
                if (!fromMmsDb) {
                    statusButton.setVisibility(View.VISIBLE);
                    buttonLayout.setVisibility(View.VISIBLE);
                    // The listener gets this activity, so a tap on the status button is handled by
                    // ResendClickListener with access to this screen.
                    statusButton.setOnClickListener(new ResendClickListener(ChatMessageDetailActivity.this));
                }
                switch (subState) {
                    case 1:
                        statusText.setText(getString(R.string.chat_detail_sending));
                        break;

                    case 2:
                        statusText.setText(getString(R.string.chat_detail_sended));
                        break;

                    case 3:
                        statusText.setText(getString(R.string.chat_detail_fail));
                        break;

                    case 4:
                        statusText.setText(getString(R.string.chat_detail_waitting));
                        break;

                    case 5:
                        statusText.setText(getString(R.string.chat_detail_success_part));
                        break;
                }
            } else {
                switch (subState) {
                    case 1:
                        statusText.setText(getString(R.string.chat_detail_sending));
                        break;

                    case 3:
                        statusText.setText(getString(R.string.chat_detail_sended));
                        break;

                    case 4:
                        statusText.setText(getString(R.string.chat_detail_readed));
                        break;

                    case 5:
                        statusText.setText(getString(R.string.chat_detail_fail));
                        break;

                    case 6:
                        statusText.setText(getString(R.string.chat_detail_waitting));
                        break;

                    case 2:
                        statusText.setText(getString(R.string.chat_detail_delivered));
                        break;
                }
            }
        }
    }

    /**
     * type 0 picks the receive-time label and type 1 the send-time label. Any other value keeps
     * the layout's label, but the time text is still set.
     */
    private void showTime(int type, long minSec) {
        if (0 == type) {
            timeLabel.setText(getString(R.string.chat_detail_receive_time));
        } else if (1 == type) {
            timeLabel.setText(getString(R.string.chat_detail_send_time));
        }
        messageTime = minSec;
        // The timestamp is formatted in the device's default time zone. A new formatter is built
        // on each call.
        SimpleDateFormat simpleDateFormate = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss ");
        timeText.setText(simpleDateFormate.format(new Date(messageTime)));
    }

    /**
     * Fills every detail row for the message that messageType selects. The single and broadcast
     * part reads singleItem, and the group part reads groupItem with the same row layout but
     * different fields.
     */
    private void bindDetails() {
        String fileName = null;
        String fileSize = null;
        Bitmap bitm;
        File file;
        // The empty first block skips the whole single and broadcast part for group messages.
        // Control then falls through to the groupType check below.
        if (singleType != messageType && broadcastType != messageType) {
        } else {
            if (singleItem == null) {
                return;
            }
            // The same type value both picks the time label and decides which status rows
            // updateStatus shows.
            showTime(singleItem.type, singleItem.dateMillis);
            updateStatus(singleItem.type, singleItem.subtype);

            // direction 0 shows the app_name string as the mode, and any other direction shows the
            // chat_edit_sms string.
            if (0 == singleItem.direction) {
                modeText.setText(getResources().getString(R.string.app_name));
            } else {
                modeText.setText(getResources().getString(R.string.chat_edit_sms));
            }

            // protocol selects the content kind: 1 text, 2 image, 3 position, 4 contact card, 5
            // and 9 timed media files. Other values add no content rows.
            switch (singleItem.protocol) {
                case 1:
                    // Shows the character count of the text, with the chat_detail_text_size_word
                    // string as its suffix.
                    int num1 = singleItem.text.length();
                    fileMessageLabel1.setText(getString(R.string.chat_detail_text_size));
                    fileMessageText1.setText(num1 + getString(R.string.chat_detail_text_size_word));
                    fileAttribute1.setVisibility(View.VISIBLE);
                    break;

                case 2:
                    // For an image, text holds the file path. The three rows appear only if the
                    // file exists, is non-empty and decodes to a bitmap; otherwise no image row is
                    // shown.
                    if (singleItem.text != null && singleItem.text.length() > 0) {
                        file = new File(singleItem.text);
                        if (file.exists() && 0 < file.length()) {
                            // The whole image is decoded only to read its width and height for the
                            // resolution row.
                            bitm = BitmapFactory.decodeFile(singleItem.text);
                            if (bitm != null) {
                                fileName = file.getName();

                                fileMessageLabel1.setText(getString(R.string.chat_detail_file_name));
                                fileMessageText1.setText(fileName);
                                fileAttribute1.setVisibility(View.VISIBLE);

                                // For example, a 640 by 480 bitmap gives "640x480".
                                fileSize = bitm.getWidth() + "x" + bitm.getHeight();
                                fileMessageLabel2.setText(getString(R.string.chat_detail_file_resolution));
                                fileMessageText2.setText(fileSize);
                                fileAttribute2.setVisibility(View.VISIBLE);

                                // The pattern "###.0" needs no integer digit and keeps one
                                // decimal. For example, 2560 bytes gives 2.5, so "2.5K", and 512
                                // bytes gives 0.5, so ".5K".
                                float sizeValue = file.length() / (float) 1024;
                                DecimalFormat df = new DecimalFormat("###.0");
                                fileSize = df.format(sizeValue) + "K";
                                fileMessageLabel3.setText(getString(R.string.chat_detail_file_size));
                                fileMessageText3.setText(fileSize);
                                fileAttribute3.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    break;

                case 3:
                    String latitude = "";
                    String positionText = "";
                    // For a position, text is a JSON object with "position" and "positionText". If
                    // it cannot be parsed, the NetException is caught and both rows are still
                    // shown, left empty.
                    if (singleItem.text != null && singleItem.text.length() > 0) {
                        try {
                            ExtraJson cjson = new ExtraJson(singleItem.text);
                            if (cjson.has("position") && !cjson.isNull("position")) {
                                latitude = cjson.getString("position");
                                // Every comma becomes "N," and an "E" is added at the end. For
                                // example, "31.2,121.5" becomes "31.2N,121.5E".
                                latitude = latitude.replace(",", "N,");
                                latitude = latitude + "E";
                            }
                            if (cjson.has("positionText") && !cjson.isNull("positionText")) {
                                positionText = cjson.getString("positionText");
                            }
                        } catch (NetException e) {
                            e.printStackTrace();
                        }
                        fileMessageLabel1.setText(getString(R.string.chat_detail_position));
                        fileMessageText1.setText(latitude);
                        fileAttribute1.setVisibility(View.VISIBLE);

                        fileMessageLabel2.setText(getString(R.string.chat_detail_position_text));
                        fileMessageText2.setText(positionText);
                        fileAttribute2.setVisibility(View.VISIBLE);
                    }
                    break;

                case 4:
                    String phones = "";
                    String name = "";
                    // Starts as a one-element array so the no-comma branch below can write the
                    // whole phones string into slot 0.
                    String[] phoneArray = {""};

                    if (singleItem.text != null && singleItem.text.length() > 0) {
                        try {
                            ExtraJson cjson = new ExtraJson(singleItem.text);
                            if (cjson.has("phones") && !cjson.isNull("phones")) {
                                phones = cjson.getString("phones");
                            }
                            if (cjson.has("name") && !cjson.isNull("name")) {
                                name = cjson.getString("name");
                            }
                        } catch (NetException e) {
                            e.printStackTrace();
                        }
                    }

                    // Unlike the position case, the name and phone rows are shown even when text
                    // is empty or unparsable. They are then blank.
                    fileMessageLabel1.setText(getString(R.string.chat_detail_vcard_name));
                    fileMessageText1.setText(name);
                    fileAttribute1.setVisibility(View.VISIBLE);

                    // Splits the comma list and joins it with newlines, one number per line. For
                    // example, "123,456" becomes "123\n456". String.split drops trailing empty
                    // parts, so "123," gives just "123".
                    if (phones.contains(",")) {
                        phoneArray = phones.split(",");
                    } else {
                        phoneArray[0] = phones;
                    }

                    String temp = "";
                    if (phoneArray != null) {
                        for (int i = 0; i < phoneArray.length; i++) {
                            temp += phoneArray[i];
                            if (i < phoneArray.length - 1) {
                                temp += "\n";
                            }
                        }
                    }

                    fileMessageLabel2.setText(getString(R.string.chat_detail_vcard_phone));
                    fileMessageText2.setText(temp);
                    fileAttribute2.setVisibility(View.VISIBLE);
                    break;

                // For this media kind, text is the file path and folder holds the duration as
                // "mm:ss". The name and size rows need an existing non-empty file, the duration
                // row only needs folder to be non-null, and all of them need text to be non-empty.
                case 5:
                    if (singleItem.text != null && singleItem.text.length() > 0) {
                        file = new File(singleItem.text);
                        if (file.exists() && 0 < file.length()) {
                            fileName = file.getName();
                            float sizeValue = file.length() / (float) 1024;
                            DecimalFormat df = new DecimalFormat("###.0");
                            fileSize = df.format(sizeValue) + "K";
                        }
                        if (fileName != null) {
                            fileMessageLabel1.setText(getString(R.string.chat_detail_file_name));
                            fileMessageText1.setText(fileName);
                            fileAttribute1.setVisibility(View.VISIBLE);
                        }
                        // If folder is not exactly five characters, parseMinutes returns "", so
                        // the row shows only the seconds suffix.
                        if (singleItem.folder != null) {
                            fileMessageLabel2.setText(getString(R.string.chat_detail_file_time));
                            fileMessageText2.setText(parseMinutes(singleItem.folder)
                                    + getString(R.string.chat_detail_file_time_s));
                            fileAttribute2.setVisibility(View.VISIBLE);
                        }
                        if (fileSize != null) {
                            fileMessageLabel3.setText(getString(R.string.chat_detail_file_size));
                            fileMessageText3.setText(fileSize);
                            fileAttribute3.setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                // Same file and duration handling as case 5, but the size row moves to slot 4 and
                // the duration row to slot 3.
                case 9:
                    if (singleItem.text != null && singleItem.text.length() > 0) {
                        file = new File(singleItem.text);
                        if (file.exists() && 0 < file.length()) {
                            fileName = file.getName();
                            float sizeValue = file.length() / (float) 1024;
                            DecimalFormat df = new DecimalFormat("###.0");
                            fileSize = df.format(sizeValue) + "K";
                        }
                    }
                    if (fileName != null) {
                        fileMessageLabel1.setText(getString(R.string.chat_detail_file_name));
                        fileMessageText1.setText(fileName);
                        fileAttribute1.setVisibility(View.VISIBLE);
                    }
                    // The resolution row is always shown for this kind, even when text is empty,
                    // and holds the fixed text "320x240" rather than a value read from the file.
                    fileMessageLabel2.setText(getString(R.string.chat_detail_file_resolution));
                    fileMessageText2.setText("320x240");
                    fileAttribute2.setVisibility(View.VISIBLE);

                    if (singleItem.folder != null) {
                        fileMessageLabel3.setText(getString(R.string.chat_detail_file_time));
                        fileMessageText3.setText(parseMinutes(singleItem.folder)
                                + getString(R.string.chat_detail_file_time_s));
                        fileAttribute3.setVisibility(View.VISIBLE);
                    }

                    if (fileSize != null) {
                        fileMessageLabel4.setText(getString(R.string.chat_detail_file_size));
                        fileMessageText4.setText(fileSize);
                        fileAttribute4.setVisibility(View.VISIBLE);
                    }
                    break;
            }

            // The three count rows use the counters from loadRelatedMessages. Each count is
            // formatted into the chat_send_number_subfix string.
            if (broadcastType == messageType && !fromMmsDb) {
                fileMessageLabel5.setText(getString(R.string.chat_send_total_number));
                fileMessageText5.setText(getString(R.string.chat_send_number_subfix, relatedCount));
                fileAttribute5.setVisibility(View.VISIBLE);

                fileMessageLabel6.setText(getString(R.string.chat_send_success_number));
                fileMessageText6.setText(getString(R.string.chat_send_number_subfix, successCount));
                fileAttribute6.setVisibility(View.VISIBLE);

                fileMessageLabel7.setText(getString(R.string.chat_send_fail_number));
                fileMessageText7.setText(getString(R.string.chat_send_number_subfix, partialCount));
                fileAttribute7.setVisibility(View.VISIBLE);
            }
        }

        // The group branch returns early when groupItem is null, and then no time or status row is
        // set.
        if (groupType == messageType) {
            if (groupItem == null) {
                return;
            }

            // For group items, msgType plays the role of type and createdAt the role of
            // dateMillis. channel is the subState that updateStatus maps with the non-broadcast
            // table.
            showTime(groupItem.msgType, groupItem.createdAt);
            updateStatus(groupItem.msgType, groupItem.channel);
            // Unlike single messages, a group item's mode row always shows the app_name string.
            modeText.setText(getResources().getString(R.string.app_name));
            int num1;
            // mode selects the content kind with the same codes as protocol above, and sid holds
            // the text, path or JSON that singleItem keeps in text.
            switch (groupItem.mode) {
                case 1:
                    num1 = groupItem.sid.length();
                    fileMessageLabel1.setText(getString(R.string.chat_detail_text_size));
                    fileMessageText1.setText(num1 + getString(R.string.chat_detail_text_size_word));
                    fileAttribute1.setVisibility(View.VISIBLE);
                    break;

                // Same image rules as the single branch: rows appear only for an existing,
                // non-empty, decodable file.
                case 2:
                    if (groupItem.sid != null && groupItem.sid.length() > 0) {
                        file = new File(groupItem.sid);
                        if (file.exists() && 0 < file.length()) {
                            bitm = BitmapFactory.decodeFile(groupItem.sid);
                            if (bitm != null) {
                                fileName = file.getName();

                                fileMessageLabel1.setText(getString(R.string.chat_detail_file_name));
                                fileMessageText1.setText(fileName);
                                fileAttribute1.setVisibility(View.VISIBLE);

                                fileSize = bitm.getWidth() + "x" + bitm.getHeight();
                                fileMessageLabel2.setText(getString(R.string.chat_detail_file_resolution));
                                fileMessageText2.setText(fileSize);
                                fileAttribute2.setVisibility(View.VISIBLE);

                                float sizeValue = file.length() / (float) 1024;
                                DecimalFormat df = new DecimalFormat("###.0");
                                fileSize = df.format(sizeValue) + "K";
                                fileMessageLabel3.setText(getString(R.string.chat_detail_file_size));
                                fileMessageText3.setText(fileSize);
                                fileAttribute3.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    break;

                // Same position formatting as the single branch, applied to sid.
                case 3:
                    String latitude = "";
                    String positionText = "";
                    if (groupItem.sid != null && groupItem.sid.length() > 0) {
                        try {
                            ExtraJson cjson = new ExtraJson(groupItem.sid);
                            if (cjson.has("position") && !cjson.isNull("position")) {
                                latitude = cjson.getString("position");
                                latitude = latitude.replace(",", "N,");
                                latitude = latitude + "E";
                            }
                            if (cjson.has("positionText") && !cjson.isNull("positionText")) {
                                positionText = cjson.getString("positionText");
                            }
                        } catch (NetException e) {
                            e.printStackTrace();
                        }
                        fileMessageLabel1.setText(getString(R.string.chat_detail_position));
                        fileMessageText1.setText(latitude);
                        fileAttribute1.setVisibility(View.VISIBLE);

                        fileMessageLabel2.setText(getString(R.string.chat_detail_position_text));
                        fileMessageText2.setText(positionText);
                        fileAttribute2.setVisibility(View.VISIBLE);
                    }
                    break;

                // Same contact-card parsing and newline joining as the single branch, applied to
                // sid.
                case 4:
                    String phones = "";
                    String name = "";
                    String[] phoneArray = {""};

                    if (groupItem.sid != null && groupItem.sid.length() > 0) {
                        try {
                            ExtraJson cjson = new ExtraJson(groupItem.sid);
                            if (cjson.has("phones") && !cjson.isNull("phones")) {
                                phones = cjson.getString("phones");
                            }
                            if (cjson.has("name") && !cjson.isNull("name")) {
                                name = cjson.getString("name");
                            }
                        } catch (NetException e) {
                            e.printStackTrace();
                        }
                    }

                    fileMessageLabel1.setText(getString(R.string.chat_detail_vcard_name));
                    fileMessageText1.setText(name);
                    fileAttribute1.setVisibility(View.VISIBLE);

                    if (phones.contains(",")) {
                        phoneArray = phones.split(",");
                    } else {
                        phoneArray[0] = phones;
                    }

                    String temp = "";
                    if (phoneArray != null) {
                        for (int i = 0; i < phoneArray.length; i++) {
                            temp += phoneArray[i];
                            if (i < phoneArray.length - 1) {
                                temp += "\n";
                            }
                        }
                    }

                    fileMessageLabel2.setText(getString(R.string.chat_detail_vcard_phone));
                    fileMessageText2.setText(temp);
                    fileAttribute2.setVisibility(View.VISIBLE);
                    break;

                case 5:
                    if (groupItem.sid != null && groupItem.sid.length() > 0) {
                        file = new File(groupItem.sid);
                        if (file.exists() && 0 < file.length()) {
                            fileName = file.getName();
                            float sizeValue = file.length() / (float) 1024;
                            DecimalFormat df = new DecimalFormat("###.0");
                            fileSize = df.format(sizeValue) + "K";
                        }

                        if (fileName != null) {
                            fileMessageLabel1.setText(getString(R.string.chat_detail_file_name));
                            fileMessageText1.setText(fileName);
                            fileAttribute1.setVisibility(View.VISIBLE);
                        }
                        // For this group media kind, the "mm:ss" duration comes from ext instead
                        // of folder.
                        if (groupItem.ext != null) {
                            fileMessageLabel2.setText(getString(R.string.chat_detail_file_time));
                            fileMessageText2.setText(parseMinutes(groupItem.ext)
                                    + getString(R.string.chat_detail_file_time_s));
                            fileAttribute2.setVisibility(View.VISIBLE);
                        }
                        if (fileSize != null) {
                            fileMessageLabel3.setText(getString(R.string.chat_detail_file_size));
                            fileMessageText3.setText(fileSize);
                            fileAttribute3.setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                case 9:
                    if (groupItem.sid != null && groupItem.sid.length() > 0) {
                        file = new File(groupItem.sid);
                        if (file.exists() && 0 < file.length()) {
                            fileName = file.getName();
                            float sizeValue = file.length() / (float) 1024;
                            DecimalFormat df = new DecimalFormat("###.0");
                            fileSize = df.format(sizeValue) + "K";
                        }
                    }
                    if (fileName != null) {
                        fileMessageLabel1.setText(getString(R.string.chat_detail_file_name));
                        fileMessageText1.setText(fileName);
                        fileAttribute1.setVisibility(View.VISIBLE);
                    }
                    fileMessageLabel2.setText(getString(R.string.chat_detail_file_resolution));
                    fileMessageText2.setText("320x240");
                    fileAttribute2.setVisibility(View.VISIBLE);

                    // For this group media kind, the duration comes from sender, while the other
                    // rows match case 9 of the single branch.
                    if (groupItem.sender != null) {
                        fileMessageLabel3.setText(getString(R.string.chat_detail_file_time));
                        fileMessageText3.setText(parseMinutes(groupItem.sender)
                                + getString(R.string.chat_detail_file_time_s));
                        fileAttribute3.setVisibility(View.VISIBLE);
                    }

                    if (fileSize != null) {
                        fileMessageLabel4.setText(getString(R.string.chat_detail_file_size));
                        fileMessageText4.setText(fileSize);
                        fileAttribute4.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extras bundle may be null. Every read below checks it before use, so missing extras
        // fall back to false for is_from_mmsdb and to the single type.
        Bundle bundle = getIntent().getExtras();

        // requestWindowFeature must come before setContentView, or Android throws when the window
        // feature is requested after content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.chat_message_detail);

        // Saved before the view lookups because loadRelatedMessages, called below, needs it.
        appContext3 = getApplicationContext();

        // All widgets must be looked up before either bindDetails call, since updateStatus and the
        // content rows write to them without null checks.
        timeLabel = (TextView) findViewById(R.id.detail_time_lable);
        timeText = (TextView) findViewById(R.id.detail_time_text);

        statusLabel = (TextView) findViewById(R.id.detail_status_lable);
        statusText = (TextView) findViewById(R.id.detail_status_text);
        statusButton = (Button) findViewById(R.id.button_detail_status);

        buttonLayout = (RelativeLayout) findViewById(R.id.btn_detail_relativeLayout);

        fileAttribute1 = (RelativeLayout) findViewById(R.id.detail_file_attribute1);
        fileMessageLabel1 = (TextView) findViewById(R.id.detail_file_message_label1);
        fileMessageText1 = (TextView) findViewById(R.id.detail_file_message_text1);

        fileAttribute2 = (RelativeLayout) findViewById(R.id.detail_file_attribute2);
        fileMessageLabel2 = (TextView) findViewById(R.id.detail_file_message_label2);
        fileMessageText2 = (TextView) findViewById(R.id.detail_file_message_text2);

        fileAttribute3 = (RelativeLayout) findViewById(R.id.detail_file_attribute3);
        fileMessageLabel3 = (TextView) findViewById(R.id.detail_file_message_label3);
        fileMessageText3 = (TextView) findViewById(R.id.detail_file_message_text3);

        fileAttribute4 = (RelativeLayout) findViewById(R.id.detail_file_attribute4);
        fileMessageLabel4 = (TextView) findViewById(R.id.detail_file_message_label4);
        fileMessageText4 = (TextView) findViewById(R.id.detail_file_message_text4);

        fileAttribute5 = (RelativeLayout) findViewById(R.id.detail_file_attribute5);
        fileMessageLabel5 = (TextView) findViewById(R.id.detail_file_message_label5);
        fileMessageText5 = (TextView) findViewById(R.id.detail_file_message_text5);

        fileAttribute6 = (RelativeLayout) findViewById(R.id.detail_file_attribute6);
        fileMessageLabel6 = (TextView) findViewById(R.id.detail_file_message_label6);
        fileMessageText6 = (TextView) findViewById(R.id.detail_file_message_text6);

        fileAttribute7 = (RelativeLayout) findViewById(R.id.detail_file_attribute7);
        fileMessageLabel7 = (TextView) findViewById(R.id.detail_file_message_label7);
        fileMessageText7 = (TextView) findViewById(R.id.detail_file_message_text7);

        modeLabel = (TextView) findViewById(R.id.detail_mode_lable);
        modeText = (TextView) findViewById(R.id.detail_mode_text);

        if (bundle != null && bundle.containsKey("is_from_mmsdb")) {
            fromMmsDb = bundle.getBoolean("is_from_mmsdb");
        }

        // The message kind comes only from the runtime class of pendingItem. If it is neither
        // MessageItem nor OutboxMessage, no bind runs and the layout is shown unfilled.
        if (pendingItem instanceof MessageItem) {
            singleItem = (MessageItem) pendingItem;
        }

        if (singleItem != null) {
            Logger.debug(logTag, "------ singleItem message type -------" + singleItem.direction);
            // MESSAGE_BROADCAST
            if (null != bundle && bundle.containsKey("chatLogType")
                    && 2 == bundle.getInt("chatLogType")) {
                // A chatLogType extra of 2 marks a broadcast. Any other value, or no extra, is
                // treated as a single message.
                messageType = broadcastType;
                Logger.debug(logTag, "MESSAGE_BROADCAST type ------------- ");
            }
            // MESSAGE_SINGLE
            else {
                messageType = singleType;
                Logger.debug(logTag, "MESSAGE_SINGLE type ------------- ");
            }

            // Must run before bindDetails so that the broadcast count rows show the loaded totals
            // instead of zeros. It also runs for single messages whose origin is set, although
            // those counts are shown only for broadcasts.
            loadRelatedMessages();
            bindDetails();
        }

        if (pendingItem instanceof OutboxMessage) {
            groupItem = (OutboxMessage) pendingItem;
        }

        // groupType is set just before binding so that bindDetails skips the single part and fills
        // the rows from groupItem.
        if (groupItem != null) {
            Logger.debug(logTag, "-------groupMessageItem message type ------ " + groupItem.attempts);
            messageType = groupType;
            Logger.debug(logTag, "GroupMessage type ------------- ");
            bindDetails();
        }
    }
}
