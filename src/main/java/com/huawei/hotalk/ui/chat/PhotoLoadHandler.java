/*
 * Handles download events for the photo viewer on the handler's thread: progress moves the
 * progress bar, success decodes the downloaded file into the image view and fits it, and a set of
 * error codes shows a failure toast and resets the stored message. Which fields hold progress and
 * the file path depends on the static PhotoView.photoSource type: index and text for a
 * MessageItem, priority and sid for an OutboxMessage. message.obj must be of the same type as
 * photoSource, or the cast throws ClassCastException.
 */
package com.huawei.hotalk.ui.chat;

import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.lorvitro.android.util.log.Logger;
import com.solnora.R;
import com.huawei.hotalk.iflayer.register.impl.RegManagerImpl;
import com.huawei.hotalk.logic.broadcast.ChatManager;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.logic.model.OutboxMessage;

import java.io.File;

final class PhotoLoadHandler extends Handler {

    private PhotoView photoView;
    
    PhotoLoadHandler(PhotoView photoView) {
        this.photoView = photoView;
    }
    
    @Override
    public final void handleMessage(Message message) {
        if (message != null) {
            super.handleMessage(message);
            switch (message.what) {
                case 1: {
                    // The two type checks are separate ifs, but photoSource is one object, so at
                    // most one branch runs; a null photoSource updates nothing here.
                    if (PhotoView.photoSource instanceof MessageItem) {
                        MessageItem Photo_item = (MessageItem)message.obj;
                        int Percent_value = Photo_item.index;
                        photoView.progressBar.setProgress(Percent_value);
                    }

                    if (PhotoView.photoSource instanceof OutboxMessage) {
                        OutboxMessage Photo_item = (OutboxMessage)message.obj;
                        int Percent_value = Photo_item.priority;
                        photoView.progressBar.setProgress(Percent_value);
                    }
                    break;
                }
                case 2: {
                    // Progress is forced to 100 and the overlay hidden before decoding, so these
                    // happen even if decoding fails.
                    photoView.progressBar.setProgress(100);
                    photoView.image_view.setEnabled(true);
                    photoView.downloadLayout.setVisibility(View.GONE);

                    if (PhotoView.photoSource instanceof MessageItem) {
                        MessageItem Photo_item = (MessageItem)message.obj;
                        // decodeFile returns null for a missing or unreadable file; the image view
                        // then keeps its previous content and no fit is done.
                        photoView.bitmap = BitmapFactory.decodeFile(Photo_item.text);

                        Logger.log("PhotoView", "DOWN_SUCCESS  Photo_item.msgContent:" + Photo_item.text);

                        if (photoView.bitmap != null) {
                            photoView.image_view.setImageBitmap(photoView.bitmap);

                            // Stores the bitmap size, which the double-tap listener reads to
                            // centre the image.
                            photoView.bitmapWidth = photoView.bitmap.getWidth();
                            photoView.bitmapHeight = photoView.bitmap.getHeight();

                            photoView.fitImageToScreen();
                        }
                    }

                    if (PhotoView.photoSource instanceof OutboxMessage) {
                        OutboxMessage Photo_item = (OutboxMessage)message.obj;
                        photoView.bitmap = BitmapFactory.decodeFile(Photo_item.sid);

                        Logger.log("PhotoView", "DOWN_SUCCESS  Photo_item.msgContent:" + Photo_item.sid);

                        if (photoView.bitmap != null) {
                            photoView.image_view.setImageBitmap(photoView.bitmap);

                            photoView.bitmapWidth = photoView.bitmap.getWidth();
                            photoView.bitmapHeight = photoView.bitmap.getHeight();

                            photoView.fitImageToScreen();
                        }
                    }

                    break;
                }
                // Each listed code takes the same failure path; any other what code is ignored.
                case 5:
                case 500:
                case 503:
                case 520:
                case 111112:
                case 111113:
                case 111114:
                case 111115: {
                    showDownloadError(message);
                    break;
                }
                case 111111 : {
                    // Code 111111 also calls requestMcode on the registration manager before the
                    // usual failure handling.
                    RegManagerImpl.getInstance().requestMcode();
                    showDownloadError(message);
                    break;
                }
            }
        }
    }

    /**
     * 展示下载失败的Toast提示
     * 
     * @param message 发送消息
     */
    private void showDownloadError(Message message) {
        // After the toast, the progress counter is reset to 0, any partly written file is deleted
        // and its path cleared, and the message is saved through ChatManager, so the stored record
        // no longer points at the file.
        Toast.makeText(photoView, photoView.getResources().getString(R.string.error_download_fail), Toast.LENGTH_SHORT).show();

        if (PhotoView.photoSource instanceof MessageItem) {
            MessageItem msgItem = (MessageItem)message.obj;
            msgItem.retryCount = 0;

            if (msgItem.text != null) {
                File fileTmp = new File(msgItem.text);
                if (fileTmp.exists()) {
                    fileTmp.delete();
                }
                // The path is nulled even when no file existed, so the saved item never refers to
                // a deleted file.
                msgItem.text = null;
            }

            ChatManager manager = ChatManager.getInstance(photoView.getApplicationContext());
            manager.updateMessageItem(msgItem);
        }

        if (PhotoView.photoSource instanceof OutboxMessage) {
            OutboxMessage msgItem = (OutboxMessage)message.obj;
            // For an OutboxMessage the offset is zeroed in place of retryCount before the record
            // is saved.
            msgItem.offset = 0;

            if (msgItem.sid != null) {
                File fileTmp = new File(msgItem.sid);
                if (fileTmp.exists()) {
                    fileTmp.delete();
                }
                msgItem.sid = null;
            }

            ChatManager manager = ChatManager.getInstance(photoView.getApplicationContext());
            manager.updateOutboxMessage(msgItem);
        }

        // The image view is re-enabled and the overlay hidden on every failure, whichever source
        // type applied.
        photoView.image_view.setEnabled(true);
        photoView.downloadLayout.setVisibility(View.GONE);
    }
}
