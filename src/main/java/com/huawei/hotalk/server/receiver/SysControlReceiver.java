/*
 * Flips ServerConfig.mmsReportEnabled and refreshes Logger when a broadcast with
 * systemControlAction carries non-empty key, value and encrypt extras. The flip happens only if
 * DesDecryptor.decrypt(value, key) returns exactly the encrypt string.
 */
package com.huawei.hotalk.server.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.config.ServerConfig;
import com.huawei.hotalk.control.DesDecryptor;
import com.huawei.hotalk.util.SolnoRaPrefs;

public class SysControlReceiver extends BroadcastReceiver {

    private static final String systemControlAction = "com.huawei.hotalk.server.receiver.system1";
    private static final String tag = "SysControlReceiver";

    public SysControlReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SolnoRaPrefs.setContext(context);

        Bundle bundle = intent.getExtras();
        String action = intent.getAction();

        if (TextUtils.isEmpty(action)) {
            Logger.debug(tag, "intent action is null");
        }

        // 系统控制的广播，广播的key，value是经过加密的。
        else if (systemControlAction.equals(action)) {
            // Each failing case here only logs, and the flag stays as it was.
            if (null == bundle || bundle.isEmpty()) {
                Logger.debug(tag, "bundle is null");
            } else {
                String key = bundle.getString("key");
                String value = bundle.getString("value");
                String encrypt = bundle.getString("encrypt");
                if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value) || TextUtils.isEmpty(encrypt)) {
                    Logger.debug(tag, "the bundle extra that needed is null");
                } else {
                    try {
                        // The key extra is used as the decryption key. Any exception thrown here
                        // is caught below and logged, leaving the flag unchanged.
                        String decrypt = new DesDecryptor().decrypt(value, key);

                        if (!TextUtils.isEmpty(decrypt) && encrypt.equals(decrypt)) {
                            // Each matching broadcast inverts the flag, so two identical
                            // broadcasts restore its first value.
                            ServerConfig.mmsReportEnabled = !ServerConfig.mmsReportEnabled;
                            Logger.refresh();
                        }
                    } catch (Exception e) {
                        Logger.debug(tag, "exception:" + e.toString());
                    }
                }
            }
        }
    }

}
