package com.huawei.hotalk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.huawei.hotalk.config.AppConstants;
import com.huawei.hotalk.config.Carrier;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * String helpers: JIDs, phone numbers, the text encoding of vCard fields, digests, Base64,
 * file names and MIME types, and a few bitmap conversions.
 */
public final class StringUtil {

    private static final String DOMAIN = "im.example";

    private static final String GROUP_DOMAIN = "groupchat.im.example";

    private StringUtil() {
    }

    // ---------------------------------------------------------------- plain text

    public static boolean isEmpty(String str) {
        return str == null || str.trim().length() == 0;
    }

    /** Null-safe trim; null gives "". */
    public static String trim(String str) {
        return str == null ? "" : str.trim();
    }

    /** Trims the input and folds line breaks into spaces. */
    public static String trimInput(String str) {
        if (str == null) {
            return "";
        }
        return str.replace('\r', ' ').replace('\n', ' ').trim();
    }

    /** Null-safe trim of any text; null gives "". */
    public static String normalize(Object text) {
        return text == null ? "" : text.toString().trim();
    }

    /** Splits at every occurrence of separator, taken literally. */
    public static String[] split(String str, String separator) {
        if (str == null) {
            return new String[0];
        }
        ArrayList parts = new ArrayList();
        int start = 0;
        int index;
        while (separator != null && separator.length() > 0 && (index = str.indexOf(separator, start)) != -1) {
            parts.add(str.substring(start, index));
            start = index + separator.length();
        }
        parts.add(str.substring(start));
        return (String[]) parts.toArray(new String[parts.size()]);
    }

    // ---------------------------------------------------------------- vCard text

    /** Encodes text for a vCard field (URL encoding, UTF-8). */
    public static String escape(String str) {
        if (str == null) {
            return null;
        }
        try {
            return URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return str;
        }
    }

    /** Same encoding as escape, for the address fields. */
    public static String escapeValue(String str) {
        return escape(str);
    }

    /** Same encoding as escape, for the organization. */
    public static String encode(String str) {
        return escape(str);
    }

    /** Same encoding as escape, for the nickname sent at registration. */
    public static String decrypt(String str) {
        return escape(str);
    }

    /** Reverses escape; text that is not encoded comes back as it is. Null gives "". */
    public static String decode(String str) {
        if (str == null) {
            return "";
        }
        try {
            return URLDecoder.decode(str, "UTF-8");
        } catch (Exception e) {
            return str;
        }
    }

    /** Decodes Base64 data such as a vCard avatar; data that is not Base64 comes back as it is. */
    public static byte[] decode(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            return Base64.decode(data, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return data;
        }
    }

    /** Decodes a URL-encoded address. */
    public static String decodeUrl(String url) {
        if (url == null) {
            return null;
        }
        try {
            return URLDecoder.decode(url, "UTF-8");
        } catch (Exception e) {
            return url;
        }
    }

    /** Escapes the XML special characters of a value. */
    public static String encodeValue(String str) {
        if (str == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(str.length() + 16);
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            switch (c) {
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '&':
                sb.append("&amp;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            case '\'':
                sb.append("&apos;");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- digests, Base64

    /** MD5 of the UTF-8 text as lower-case hex. */
    public static String digest(String str) {
        if (str == null) {
            return null;
        }
        try {
            return digest(str.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return digest(str.getBytes());
        }
    }

    /** MD5 of the bytes as lower-case hex. */
    public static String digest(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            return bytesToString(md.digest(data));
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /** Lower-case hex of the bytes. */
    public static String bytesToString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xff;
            if (v < 0x10) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(v));
        }
        return sb.toString();
    }

    public static String encodeToString(byte[] data) {
        if (data == null) {
            return null;
        }
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decodeToBytes(String text) {
        if (text == null) {
            return null;
        }
        return Base64.decode(text, Base64.DEFAULT);
    }

    // ---------------------------------------------------------------- bitmaps

    /** Decodes image bytes; null or undecodable data gives null. */
    public static Bitmap decodeBitmap(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        try {
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /** Compresses the bitmap as PNG. */
    public static byte[] encodeBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Scales the bitmap to width x height; null gives null. */
    public static Drawable resize(Bitmap bitmap, int width, int height) {
        if (bitmap == null || width <= 0 || height <= 0) {
            return null;
        }
        return new BitmapDrawable(Bitmap.createScaledBitmap(bitmap, width, height, true));
    }

    public static Drawable resizeBitmap(Bitmap bitmap, int width, int height) {
        return resize(bitmap, width, height);
    }

    /** Decodes the image bytes and rounds its corners; null or undecodable data gives null. */
    public static Bitmap roundCorners(byte[] data) {
        Bitmap source = decodeBitmap(data);
        if (source == null) {
            return null;
        }
        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        RectF rect = new RectF(0, 0, source.getWidth(), source.getHeight());
        canvas.drawRoundRect(rect, 8.0F, 8.0F, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, 0, 0, paint);
        return output;
    }

    // ---------------------------------------------------------------- JIDs

    /** Drops the resource: "a@b/c" gives "a@b". */
    /** The id its callers (the group code) use for users and rooms: the JID's node part. */
    public static String getBareJid(String jid) {
        return getNodeName(jid);
    }

    /** Adds the IM domain to a user id that has none. */
    public static String getFullJid(String userId) {
        if (userId == null) {
            return null;
        }
        return userId.indexOf('@') < 0 ? userId + "@" + DOMAIN : userId;
    }

    /** The user part of a JID: "a@b/c" gives "a". Text without "@" loses only a resource. */
    public static String getNodeName(String jid) {
        if (jid == null) {
            return null;
        }
        int slash = jid.indexOf('/');
        String bare = slash < 0 ? jid : jid.substring(0, slash);
        int at = bare.indexOf('@');
        return at < 0 ? bare : bare.substring(0, at);
    }

    public static String stripJidDomain(String jid) {
        return getNodeName(jid);
    }

    public static String extractName(String jid) {
        return getNodeName(jid);
    }

    public static String parseUserName(String jid) {
        return getNodeName(jid);
    }

    /** A solnora id from a JID or a formatted id. */
    public static String toSolnoraId(String id) {
        return getNodeName(id);
    }

    public static String formatSolnoraId(String id) {
        return getNodeName(id);
    }

    /** The group chat JID of a group id. */
    public static String toGroupJid(String groupId) {
        if (groupId == null) {
            return null;
        }
        return groupId.indexOf('@') < 0 ? groupId + "@" + GROUP_DOMAIN : groupId;
    }

    /**
     * The group id of a group JID: "id@groupchat.im.example" gives "id". A bare id comes back
     * as it is, so both forms of one group give the same key.
     */
    public static String extractLastFiveDigits(String id) {
        return getNodeName(id);
    }

    /** A name to show: the user part of a JID, trimmed. */
    public static String toDisplayName(String name) {
        if (name == null) {
            return "";
        }
        return name.indexOf('@') < 0 ? name.trim() : getNodeName(name).trim();
    }

    public static String formatNickname(String nickName) {
        return nickName == null ? "" : nickName.trim();
    }

    // ---------------------------------------------------------------- phone numbers

    /** Keeps the digits and a leading "+"; a JID gives its user part first. */
    public static String normalizeNumber(String number) {
        if (number == null) {
            return null;
        }
        String s = number.indexOf('@') < 0 ? number : getNodeName(number);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isDigit(c) || (c == '+' && sb.length() == 0)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** The number without separators and without the country code. */
    public static String toLocalNumber(String number) {
        String s = normalizeNumber(number);
        if (s == null) {
            return null;
        }
        String code = AppConstants.defaultCountryCode;
        if (s.startsWith("+" + code)) {
            s = s.substring(code.length() + 1);
        } else if (s.startsWith("00" + code)) {
            s = s.substring(code.length() + 2);
        } else if (s.startsWith(code) && s.length() == code.length() + 11) {
            s = s.substring(code.length());
        } else if (s.startsWith("+")) {
            s = s.substring(1);
        }
        return s;
    }

    public static String normalizePhone(String number) {
        return toLocalNumber(number);
    }

    public static String stripPhonePrefix(String number) {
        return toLocalNumber(number);
    }

    public static String toRegularPhone(String number) {
        return toLocalNumber(number);
    }

    public static String toPhoneNumber(String number) {
        return toLocalNumber(number);
    }

    public static String formatNumber(String number) {
        return toLocalNumber(number);
    }

    public static String formatPhone(String number) {
        return toLocalNumber(number);
    }

    public static String formatPhoneNumber(String number) {
        return toLocalNumber(number);
    }

    public static String normalizeAddress(String address) {
        return toLocalNumber(address);
    }

    /** The form numbers are compared in: local number, digits only. */
    public static String comparablePhone(String number) {
        return toLocalNumber(number);
    }

    public static String toAliasKey(String key) {
        return toLocalNumber(key);
    }

    /** The digits of a formatted number or id. */
    public static String getNumberFromFormatedText(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        String s = text.indexOf('@') < 0 ? text : getNodeName(text);
        for (int i = 0; i < s.length(); i++) {
            if (Character.isDigit(s.charAt(i))) {
                sb.append(s.charAt(i));
            }
        }
        return sb.toString();
    }

    public static String extractPhoneNumber(String id) {
        return getNumberFromFormatedText(id);
    }

    /** Text of the form "Name <number>" gives the number; other text is returned as it is. */
    public static String parse(String text) {
        if (text == null) {
            return null;
        }
        int open = text.lastIndexOf('<');
        int close = text.lastIndexOf('>');
        if (open >= 0 && close > open) {
            return text.substring(open + 1, close).trim();
        }
        return text.trim();
    }

    public static boolean isSameNumber(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        String x = comparablePhone(a);
        String y = comparablePhone(b);
        return x.length() > 0 && x.equals(y);
    }

    /** The operator of the SIM card from its MCC+MNC. */
    public static Carrier getCarrier(Context context) {
        if (context == null) {
            return Carrier.UNKNOWN;
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String op = tm == null ? null : tm.getSimOperator();
        if (op == null) {
            return Carrier.UNKNOWN;
        }
        if ("46000".equals(op) || "46002".equals(op) || "46007".equals(op)) {
            return Carrier.CMCC;
        }
        if ("46001".equals(op) || "46006".equals(op)) {
            return Carrier.CU;
        }
        if ("46003".equals(op) || "46005".equals(op) || "46011".equals(op)) {
            return Carrier.CT;
        }
        return Carrier.UNKNOWN;
    }

    // ---------------------------------------------------------------- download op codes

    public static String getOpCode(int code) {
        return String.valueOf(code);
    }

    public static String getOpValue(int code) {
        return String.valueOf(code);
    }

    public static String getOperationName(int code) {
        return String.valueOf(code);
    }

    // ---------------------------------------------------------------- files, MIME

    /** File name without folder and extension. */
    public static String toFileName(String path) {
        if (path == null) {
            return null;
        }
        String name = path;
        int q = name.indexOf('?');
        if (q >= 0) {
            name = name.substring(0, q);
        }
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** A new file name for a copy of path: its name plus the current time. */
    public static String buildFileName(String path) {
        return toFileName(path) + "_" + System.currentTimeMillis();
    }

    /** A stored file name, or a path relative to the picture folder, as an absolute path. */
    public static String toFilePath(String path) {
        if (path == null) {
            return null;
        }
        return path.startsWith("/") ? path : AppConstants.picDir + "/" + path;
    }

    /** MIME type by extension; unknown gives "application/octet-stream". */
    public static String getMimeType(String fileName) {
        if (fileName == null) {
            return null;
        }
        String name = fileName;
        int q = name.indexOf('?');
        if (q >= 0) {
            name = name.substring(0, q);
        }
        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
        if ("jpg".equals(ext) || "jpeg".equals(ext)) {
            return "image/jpeg";
        }
        if ("png".equals(ext) || "gif".equals(ext) || "bmp".equals(ext)) {
            return "image/" + ext;
        }
        if ("amr".equals(ext)) {
            return "audio/amr";
        }
        if ("mp3".equals(ext)) {
            return "audio/mpeg";
        }
        if ("wav".equals(ext) || "aac".equals(ext) || "ogg".equals(ext)) {
            return "audio/" + ext;
        }
        if ("3gp".equals(ext)) {
            return "video/3gpp";
        }
        if ("mp4".equals(ext)) {
            return "video/mp4";
        }
        if ("vcf".equals(ext)) {
            return "text/x-vcard";
        }
        if ("txt".equals(ext)) {
            return "text/plain";
        }
        return "application/octet-stream";
    }

    /** The kind of a file by its MIME type: "image", "audio", "video", "text"... */
    public static String getFileType(String fileName) {
        String mime = getMimeType(fileName);
        if (mime == null) {
            return null;
        }
        return mime.substring(0, mime.indexOf('/'));
    }

    public static String normalizeFileName(String fileName) {
        return getFileType(fileName);
    }
}
