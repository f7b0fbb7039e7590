package com.huawei.hotalk.iflayer.sms.mms;

import android.content.Context;

import com.huawei.hotalk.logic.mms.MmsHelper;
import com.huawei.hotalk.logic.sms.SmsFacade;

/**
 * Prepares the SMS and MMS stores and the MMS task queue when the service starts.
 */
public final class SmsEngine {
    private SmsEngine() {
    }

    public static void initialize(Context context) {
        SmsFacade.init(context);
        MmsHelper.init(context);
        MmsTaskQueue.getInstance();
    }
}
