/*
 * Holds device identifiers read once when the singleton is built: subscriber id, device id and
 * Wi-Fi MAC address. report stores the event and error codes on the shared instance. It then
 * builds a separate snapshot with the same values and hands it to RegisterReportTask on a new
 * thread. A later report call therefore cannot change what an earlier upload sends.
 */
package com.huawei.hotalk.logic.register;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

public final class RegisterReportManager {

    private final String tag = "RegisterReportManager";

    private Context context;

    private static RegisterReportManager instance = null;

    String imei;

    String imsi;

    String mac;

    int event;

    int error;

    /**
     * Reads identifiers from the telephony and Wi-Fi services once; they are not refreshed on
     * later getInstance calls.
     */
    private RegisterReportManager(Context context) {
        this.context = context;
        TelephonyManager telephonyManager =
                (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        imsi = telephonyManager.getSubscriberId();
        imei = telephonyManager.getDeviceId();

        WifiManager wifiManager =
                (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        mac = wifiInfo.getMacAddress();
    }

    /**
     * Snapshot constructor: copies identifiers and context from source and takes the given event
     * and error.
     */
    private RegisterReportManager(RegisterReportManager source, int event, int error) {
        this.context = source.context;
        this.imei = source.imei;
        this.imsi = source.imsi;
        this.mac = source.mac;
        this.event = event;
        this.error = error;
    }

    /**
     * The context passed on the first call is kept for the life of the singleton.
     */
    public static RegisterReportManager getInstance(Context context) {
        if (null == instance) {
            instance = new RegisterReportManager(context);
        }

        return instance;
    }

    public void reportEvent() {
        // Sends event 1 with error -1; the task omits any event or error equal to -1 from the
        // JSON.
        report(1, -1);
    }

    /**
     * Stores the values on this shared instance, then sends a copy of them from a new thread.
     */
    public void report(int event, int error) {
        this.event = event;
        this.error = error;

        new Thread(new RegisterReportTask(new RegisterReportManager(this, event, error))).start();
    }
}
