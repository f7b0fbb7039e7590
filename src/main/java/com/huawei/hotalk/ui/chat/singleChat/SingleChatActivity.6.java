package com.huawei.hotalk.ui.chat.singleChat;

import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import com.lorvitro.android.base.log.Logger;
import com.solnora.R;
import com.huawei.hotalk.config.AppConstants;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.handler.HandlerRegistry;
import com.huawei.hotalk.iflayer.base.ResultCallback;
import com.huawei.hotalk.logic.avatar.AvatarListener;
import com.huawei.hotalk.logic.contact.Callback;
import com.huawei.hotalk.logic.mms.MmsHelper;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.ui.alertdialog.SolnoraDialogBuilder;
import com.huawei.hotalk.ui.chat.ChatCommonActivity;
import com.huawei.hotalk.ui.chat.ImagePreviewActivity;
import com.huawei.hotalk.ui.message.NewMessageActivity;
import com.huawei.hotalk.util.CommonUtil;
import com.huawei.hotalk.util.MediaUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;

public class SingleChatActivity extends ChatCommonActivity implements View.OnClickListener, View.OnTouchListener, ResultCallback, AvatarListener, Callback {

    String solnoraId;
    TextView titleView;
    public SoftReference adapterRef;
    MessageHolder chatHelper;
    double latitude;
    double locationLongitude;
    Uri originalUri;
    private HashMap attachmentMap;
    String draftText;
    private boolean locating;
    Instrumentation instrumentation;

    private int sendMode;// 0 应用程序自动决定用何种方式发送，即可能用sms，也可能用hotalk聊天，用户感觉不到协议的差别
    // 1 强制用sms发送
    // 2 强制用hotalk服务器发送

    int bottomPadding;

    final Handler handler;
    public Handler handler2;

    public final void applyBottomPadding() {
        this.formularAlterLayout.setPadding(0, 0, bottomPadding, 0);
    }

    final void releaseAttachment(MessageItem message) {
    	 int threadId = message.threadId;
    	// The helper is initialised with the application context, not the activity, before
    	// releasing this thread's attachment.
    	MmsHelper.init(getApplicationContext());
        MmsHelper.release(threadId, message.peer);
    }

    public final boolean isSendAllowed() {
        boolean allowed = saveToDatabase;
        // Mode 0 keeps the saveToDatabase decision. Mode 1 forces the SMS/attachment path and mode
        // 2 forces the solnora path. Any other value behaves like 0.
        if (1 == sendMode) {
            allowed = false;
        } else if (2 == sendMode) {
            allowed = true;
        }
        return allowed;
    }

    public final View createWritingView() {
        View view = LayoutInflater.from(this).inflate(R.layout.chat_text_left_item_writting, null, false);
        titleView = (TextView) view.findViewById(R.id.chat_body_text);
        return view;
    }

    public final void forwardMessage(MessageItem message) {
        Bundle bundle = new Bundle();
        String outFile;

        // Protocol to forward_type: 1→0, 4→1, 5→3, 2→2, 3→4, 9→5. Any other protocol puts no
        // forward_type and still forwards text and thumbnail.
        if (message.protocol == 1) {
            bundle.putInt("forward_type", 0);
        } else if (message.protocol == 4) {
            bundle.putInt("forward_type", 1);
        } else if (message.protocol == 5) {
            if (CommonUtil.hasMessageText(message) || message.text != null && new File(message.text).exists()) {
                bundle.putInt("forward_type", 3);
                bundle.putString("forward_attachment_cid", message.target);
                bundle.putString("forward_attachment_mediaurl", message.label);
                bundle.putString("forward_attachment_mediaid", message.subject);
                bundle.putString("forward_attachment_url", message.text);
                bundle.putString("forward_attachment_text", message.folder);
            } else {
                Toast.makeText(this, R.string.chat_file_not_exists, Toast.LENGTH_SHORT).show();
                Logger.log("SingleChatActivity", "there is no cid and original voice in local.");
                return;
            }
        } else if (message.protocol == 2) {
            // A picture counts as available if it has message text, an existing local file, or a
            // content URI.
            if (CommonUtil.hasMessageText(message) || message.text != null && (new File(message.text).exists() || message.text.startsWith("content"))) {
                if (message.text != null && message.text.startsWith("content")) {// the Picture is exist in mms
                    Bitmap originalBmp = MediaUtil.loadScaledBitmap(context, Uri.parse(message.text));
                    Bitmap bmp = CommonUtil.centerCropBitmap(originalBmp);
                    int filenameStart = message.text.lastIndexOf("/");
                    int length = message.text.length();

                    String filename = message.text.substring(filenameStart + 1, length);

                    outFile = AppConstants.picDir + "/" + "mms" + filename + ".jpg";

                    FileOutputStream outputStream = null;
                    try {
                        outputStream = new FileOutputStream(outFile);
                        bmp.compress(Bitmap.CompressFormat.PNG, 90, outputStream);
                        outputStream.flush();
                        outputStream.close();
                        bmp.recycle();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    message.text = outFile;
                    message.peer = outFile;
                }

                bundle.putInt("forward_type", 2);
                bundle.putString("forward_attachment_cid", message.target);
                bundle.putString("forward_attachment_mediaurl", message.label);
                bundle.putString("forward_attachment_mediaid", message.subject);
                bundle.putString("forward_attachment_url", message.text);
            } else {
                Toast.makeText(this, R.string.chat_file_not_exists, Toast.LENGTH_SHORT).show();
                Logger.log("SingleChatActivity", "there is no cid and original picture in local. so forward failure.");
                return;
            }
        } else if (message.protocol == 3) {
            bundle.putInt("forward_type", 4);
            bundle.putString("forward_attachment_mediaurl", message.label);
            bundle.putString("forward_attachment_mediaid", message.subject);
        } else if (message.protocol == 9) {
            if (CommonUtil.hasMessageText(message) || message.text != null && new File(message.text).exists()) {
                bundle.putInt("forward_type", 5);
                bundle.putString("forward_attachment_cid", message.target);
                bundle.putString("forward_attachment_mediaurl", message.label);
                bundle.putString("forward_attachment_mediaid", message.subject);
                bundle.putString("forward_attachment_url", message.text);
                bundle.putString("forward_attachment_text", message.folder);
            } else {
                Toast.makeText(this, R.string.chat_voice_not_exist, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Runs for every protocol that did not return early.
        bundle.putString("forward_text", message.text);
        bundle.putString("forward_attachment_thum_url", message.peer);
        launchActivity(NewMessageActivity.class, bundle, false, 0, false);
    }

    @Override
    public final void onBeforeExit() {
        // Cleared before super.onBeforeExit() so the map and the adapter reference are dropped
        // before the base class exits.
        if (this.attachmentMap != null) {
            this.attachmentMap.clear();
            this.attachmentMap = null;
        }
        this.adapterRef = null;
        super.onBeforeExit();
    }

    public final void sendMessage(MessageItem message) {
        // A null message is only logged. No send happens and 122333 is not posted.
        if (message == null) {
            Logger.log("SingleChatActivity", "the param for sendMessage is null. there may be something wrong.");
            return;
        }

        if (isSendAllowed()) {
            sendSolnoraMessage(message);
        } else {
            // Marks the item with direction 1 before it goes out through the attachment path.
            message.direction = 1;
            sendAttachment(message);
        }
        // Posted after either send path.
        handler2.sendEmptyMessage(122333);
    }

    @Override
    public final void onAvatarChanged() {
        handler2.sendEmptyMessage(142);
    }

    @Override
    public final void onComplete() {
        // keep at most one pending 3333 message in the queue
        if (handler2.hasMessages(3333)) {
            handler2.removeMessages(3333);
        }
        handler2.sendEmptyMessage(3333);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cleared for every result, including cancelled ones, before the result code is checked.
        locating = false;
        if (resultCode != RESULT_OK) {
            Logger.log("SingleChatActivity", "onActivityResult. the resultCode user selected is not RESULT_OK.");
        } else {
            // 这个picker打开标识，集中处理
            if (requestCode == 1) {
                // A picked image passes through here twice under request code 1. While
                // pickerOpened is set, the picker's URI is kept in originalUri and
                // ImagePreviewActivity is opened with the same code. The result from there falls
                // to the else branch, which sets the flag again and carries on with the stored
                // originalUri rather than this intent's data.
                if (GlobalState.pickerOpened) {
                    originalUri = intent.getData();
                    Intent intent2 = new Intent();
                    intent2.setData(originalUri);
                    // 跳转到图片编辑界面
                    intent2.setClass(this, ImagePreviewActivity.class);
                    startActivityForResult(intent2, 1);
                    return;
                } else GlobalState.pickerOpened = true;
            }

            // For pictures and captures, if the SMS view is showing, the user must confirm first.
            // The dialog listener gets requestCode so it can resume, and super is not called on
            // this path.
            if (requestCode == 1 || requestCode == 2) {
                if (isSmsViewShown()) {
                    new SolnoraDialogBuilder(this).setTitleRes(R.string.dialog_title).setMessageRes(R.string.new_message_isreplace)
                            .setPositiveButtonRes(R.string.business_ok, new SendModeDialogListener(this, requestCode))
                            .setNegativeButtonRes(R.string.business_cancel, new CancelDialogListener(this)).create().show();
                    return;
                }
            }

            // Set before the handler messages below are posted, so their handling sees this chat
            // as current.
            GlobalState.currentChatKey = new StringBuilder(String.valueOf(solnoraId)).toString();

            switch (requestCode) {
                case 2:
                    Logger.log("SingleChatActivity", "originalUri = " + originalUri);
                    if (originalUri != null) {
                        handler2.sendMessage(handler2.obtainMessage(190997, Integer.valueOf(2)));
                    } else {
                        Logger.log("SingleChatActivity", "error. the originalUri is null in onActivityResult of case FusionCode.PHOTO_CAPTURE_REQUEST.");
                    }
                    break;

                case 1:
                    Logger.log("SingleChatActivity", "originalUri = " + originalUri);
                    if (originalUri != null) {
                        handler2.sendMessage(handler2.obtainMessage(190997, Integer.valueOf(1)));
                    } else {
                        Logger.log("SingleChatActivity", "error. the originalUri is null in onActivityResult of case FusionCode.PHOTO_REQUEST.");
                    }
                    break;

                case 3:
                    // The whole extras bundle is handed to the handler as the message object.
                    if (intent != null && intent.getExtras() != null) {
                        Bundle bundle = intent.getExtras();
                        handler2.sendMessage(handler2.obtainMessage(190998, bundle));
                    } else {
                        Logger.log("SingleChatActivity", "error. the data is null in onActivityResult of case FusionCode.VCARD_REQUEST.");
                    }
                    break;

                // Without result data only a toast is shown. A "cancel" extra leaves the previous
                // coordinates and draft untouched. Missing coordinates default to 0.0.
                case 125:
                    if (intent == null) {
                        Toast.makeText(this, this.getResources().getString(R.string.location_null), Toast.LENGTH_SHORT).show();
                        break;
                    }
                    boolean cancel = intent.getBooleanExtra("cancel", false);
                    if (cancel) {
                        break;
                    }
                    latitude = intent.getDoubleExtra("latitude", 0.0);
                    locationLongitude = intent.getDoubleExtra("longitude", 0.0);
                    draftText = intent.getStringExtra("locationAddress");
                    handler2.sendEmptyMessage(190999);
                    break;

                case 1000:
                    Logger.log("SingleChatActivity", "onActivityResult from saveContact.");
                    handler2.sendEmptyMessage(20);
                    // Besides the local refresh (20), 3333 is also sent to the handler registered
                    // under key 10.
                    HandlerRegistry.sendEmpty(10, 3333);
                    break;

                case 1999:// 关闭自己
                    this.finish();
                    break;
            }
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

}
