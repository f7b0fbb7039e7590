package com.huawei.hotalk.iflayer.sms.mms;

import android.net.Uri;

import com.huawei.hotalk.logic.model.AttachmentRef;

import java.util.ArrayList;

/**
 * Fetches the content of a stored MMS (its content location in attachment.path) into the message
 * itself, for the recipients of the conversation.
 */
public final class MmsDownloadRequest implements Runnable {
    private ArrayList recipients;
    private AttachmentRef attachment;

    public MmsDownloadRequest(ArrayList recipients, AttachmentRef attachment) {
        this.recipients = recipients;
        this.attachment = attachment;
    }

    @Override
    public final void run() {
        if (attachment == null || attachment.path == null || attachment.uriString == null) {
            return;
        }
        new MmsReceiveRequest(attachment.path, Uri.parse(attachment.uriString)).run();
    }
}
