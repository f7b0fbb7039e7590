package com.huawei.hotalk.logic.constant;

import android.net.Uri;

/**
 * SMIL layouts for the MMS messages the app writes, and the URI that finds or creates the
 * thread of a set of recipients. In the templates "$%^&*" stands for the media file name,
 * "recordtime" + "ms" for the duration, "%$&^hein1" for the text region and "%$&^hein2" for the
 * text part (both replaced by "" when there is no text).
 */
public final class MmsConstants {

    public static final Uri threadIdUri = Uri.parse("content://mms-sms/threadID");

    public static final String textLayoutSmil =
            "<region id=\"Text\" top=\"70%\" left=\"0\" height=\"30%\" width=\"100%\" fit=\"scroll\"/>";

    public static final String textPartSmil = "<text src=\"text_0.txt\" region=\"Text\"/>";

    public static final String imageSmil = "<smil><head><layout><root-layout/>"
            + "<region id=\"Image\" top=\"0\" left=\"0\" height=\"70%\" width=\"100%\" fit=\"meet\"/>"
            + "%$&^hein1</layout></head><body><par dur=\"5000ms\">"
            + "<img src=\"$%^&*\" region=\"Image\"/>%$&^hein2</par></body></smil>";

    public static final String audioSmil = "<smil><head><layout><root-layout/>"
            + "%$&^hein1</layout></head><body><par dur=\"recordtimems\">"
            + "<audio src=\"$%^&*\" dur=\"recordtimems\"/>%$&^hein2</par></body></smil>";

    public static final String videoSmil = "<smil><head><layout><root-layout/>"
            + "<region id=\"Image\" top=\"0\" left=\"0\" height=\"70%\" width=\"100%\" fit=\"meet\"/>"
            + "%$&^hein1</layout></head><body><par dur=\"recordtimems\">"
            + "<video src=\"$%^&*\" region=\"Image\" dur=\"recordtimems\"/>%$&^hein2</par></body></smil>";

    private MmsConstants() {
    }
}
