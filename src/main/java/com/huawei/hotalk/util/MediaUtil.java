package com.huawei.hotalk.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.huawei.hotalk.config.ServerConfig;
import com.huawei.hotalk.logic.model.AttachmentRef;

import java.io.InputStream;

/**
 * Media helpers for MMS parts and content URIs: decoding pictures, video frames and durations,
 * the MMS settings and handing an attachment to the system messaging app.
 */
public final class MediaUtil {

    /** Longest side of a picture loaded by loadScaledBitmap. */
    private static final int MAX_SIDE = 480;

    private MediaUtil() {
    }

    /** Decodes the picture at uri at full size; null when it cannot be read. */
    public static Bitmap decodeBitmap(Context context, Uri uri) {
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        } catch (OutOfMemoryError e) {
            return null;
        } finally {
            close(in);
        }
    }

    /** Decodes the picture at uri, scaled down by powers of two to at most MAX_SIDE pixels. */
    public static Bitmap loadScaledBitmap(Context context, Uri uri) {
        InputStream in = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            BitmapFactory.decodeStream(in, null, options);
            close(in);
            int sample = 1;
            while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
                sample *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            in = context.getContentResolver().openInputStream(uri);
            return in == null ? null : BitmapFactory.decodeStream(in, null, options);
        } catch (Exception e) {
            return null;
        } catch (OutOfMemoryError e) {
            return null;
        } finally {
            close(in);
        }
    }

    /** Duration of the audio or video at uri as "m:ss"; null when unknown. */
    public static String getMediaDuration(Context context, Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (TextUtils.isEmpty(value)) {
                return null;
            }
            long seconds = (Long.parseLong(value) + 500) / 1000;
            long rest = seconds % 60;
            return (seconds / 60) + ":" + (rest < 10 ? "0" : "") + rest;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // already released
            }
        }
    }

    /** First frame of the video at uri; null when it cannot be read. */
    public static Bitmap getVideoFrame(Context context, Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            return retriever.getFrameAtTime();
        } catch (Exception e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // already released
            }
        }
    }

    /** Row id of the current APN that carries MMS, or -1. */
    public static int getMmsCarrierId(Context context) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Uri.parse("content://telephony/carriers/current"),
                    new String[] { "_id", "type" }, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                String type = cursor.getString(1);
                if (type != null && (type.contains("mms") || type.contains("*"))) {
                    return cursor.getInt(0);
                }
            }
        } catch (Exception e) {
            // no access to the APN table
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return -1;
    }

    /** The MMS switch of the settings screen. */
    public static boolean isEnabledPref(Context context) {
        return context.getSharedPreferences("SolnoRa_Properties", Context.MODE_PRIVATE)
                .getBoolean(ServerConfig.mmsEnableKey, true);
    }

    /** MMS is switched on and the SIM card is ready, so a message can go out as MMS at once. */
    public static boolean shouldSendDirectly(Context context) {
        if (!isEnabledPref(context)) {
            return false;
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Hands the attachment to the system messaging app, addressed to phone, as an MMS. */
    public static void sendMmsAttachment(Context context, AttachmentRef attachment, String phone) {
        if (attachment == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("address", phone);
        if (!TextUtils.isEmpty(attachment.summary)) {
            intent.putExtra("sms_body", attachment.summary);
        }
        if (!TextUtils.isEmpty(attachment.title)) {
            intent.putExtra("subject", attachment.title);
        }
        Uri uri = attachment.toUri();
        if (uri == null && !TextUtils.isEmpty(attachment.path)) {
            uri = Uri.fromFile(new java.io.File(attachment.path));
        }
        if (uri != null) {
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            String name = attachment.fileName != null ? attachment.fileName : attachment.path;
            intent.setType(name != null ? StringUtil.getMimeType(name) : "*/*");
        } else {
            intent.setType("text/plain");
        }
        context.startActivity(intent);
    }

    private static void close(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (Exception e) {
                // ignored
            }
        }
    }
}
