package com.huawei.hotalk.config;

import android.os.Environment;

/**
 * Package name, country code and the folders the app keeps its files in on the storage card.
 */
public final class AppConstants {

    public static final String solnoraPackage = "com.solnora";

    public static final String defaultCountryCode = "86";

    private static final String rootDir = Environment.getExternalStorageDirectory().getPath() + "/solnora";

    public static final String picDir = rootDir + "/picture";

    public static final String thumbnailDir = rootDir + "/thumbnail";

    public static final String voiceDir = rootDir + "/voice";

    public static final String mapDir = rootDir + "/map";

    public static final String videoDir = rootDir + "/video";

    public static final String videoThumbnailDir = rootDir + "/videoThumbnail";

    private AppConstants() {
    }
}
