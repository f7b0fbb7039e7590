package com.huawei.hotalk.util;

import android.os.StrictMode;

/**
 * Lets the calling thread make a blocking HTTP request, as the feedback screen does on the UI
 * thread.
 */
public final class RequestUtil {

    private RequestUtil() {
    }

    public static void prepare() {
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(StrictMode.getThreadPolicy())
                .permitNetwork().build());
    }
}
