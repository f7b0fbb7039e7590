/*
 * Downloads one MMS over HTTP and stores its body through the provider. run takes the app context
 * from XmppConnectionManager, fetch reads the whole response into memory, and PduParser decodes
 * it. Only a RetrieveConf is written to destinationUri through PduStore; any other outcome is
 * logged. The url is passed to MessageSender at the end on every path.
 */
package com.huawei.hotalk.iflayer.sms.mms;

import android.content.Context;
import android.net.Uri;

import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.PduParser;
import com.google.android.mms.pdu.RetrieveConf;
import com.lorvitro.android.util.log.Logger;
import com.lorvitro.mms.pdu.PduException;
import com.lorvitro.mms.pdu.PduStore;
import com.huawei.hotalk.iflayer.sms.broadcast.MessageSender;
import com.huawei.hotalk.settings.XmppConnectionManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the MMS stored at url and writes its parts into the message at destinationUri. The url
 * is released in MessageSender when done, so it can be requested again.
 */
public final class MmsReceiveRequest implements Runnable {
    private static final String TAG = "MmsReceiveRequest";

    private String url;
    private Uri destinationUri;

    public MmsReceiveRequest(String url, Uri destinationUri) {
        this.url = url;
        this.destinationUri = destinationUri;
    }

    private static byte[] fetch(String location) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
        // Both timeouts are one minute, so a stalled server ends as an IOException that run logs.
        connection.setConnectTimeout(60 * 1000);
        connection.setReadTimeout(60 * 1000);
        InputStream in = null;
        try {
            in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            // The stream and the connection are released both on success and when a read fails.
            if (in != null) {
                in.close();
            }
            connection.disconnect();
        }
    }

    @Override
    public final void run() {
        try {
            Context context = XmppConnectionManager.getInstance().getContext();
            byte[] data = fetch(url);
            GenericPdu pdu = new PduParser(data, true).parse();
            // The warning is logged instead of a write when the parsed PDU is not a retrieve
            // confirmation, when the context is null, or when the destination is null.
            if (pdu instanceof RetrieveConf && context != null && destinationUri != null) {
                PduStore.getInstance(context).update(destinationUri, ((RetrieveConf) pdu).getBody());
            } else {
                Logger.warn(TAG, "no mms content at " + url);
            }
        } catch (IOException e) {
            Logger.error(TAG, "receive mms failed: " + e);
        } catch (PduException e) {
            Logger.error(TAG, "store mms failed: " + e);
        } finally {
            // This runs after success and after an IO, parse or store failure alike, so the url is
            // handed back whatever the outcome.
            MessageSender.getInstance().isSmsSent(url);
        }
    }
}
