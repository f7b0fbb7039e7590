package com.huawei.hotalk.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Server settings and preference keys. The ports are read from system properties
 * (solnora.xmpp.port, solnora.http.port) so that a run can point the app at local servers.
 */
public final class ServerConfig {

    /** Port of the XMPP server (host xmpp.example). */
    public static int xmppPort = Integer.getInteger("solnora.xmpp.port", 5222).intValue();

    /** Port of the account HTTP server (host account.example). */
    public static int httpPort = Integer.getInteger("solnora.http.port", 8080).intValue();

    /** Sends a pending crash report on start. */
    public static boolean KEEP_ALIVE_ON = true;

    /** Installs the crash handler when the application starts. */
    public static boolean keepAliveEnabled = true;

    /** Turns unsupported chat messages into a local notice. */
    public static boolean autoReconnect = true;

    /** Registration by up-SMS is enabled; otherwise the SMS code login is used. */
    public static boolean sslEnabled = true;

    /** Read from the preference is_encryption_transfer when the service starts. */
    public static boolean encryptionTransfer = false;

    public static boolean mmsReadReportEnabled = true;

    /** Toggled by the system control broadcast. */
    public static boolean mmsReportEnabled = false;

    /** Up-SMS numbers by Carrier. */
    public static Map carrierNumbers = new HashMap();

    /** Update type from the version check: 0 normal, 1 forced, -1 none. */
    public static int defaultSlot = -1;

    /** Download address of the new version from the version check. */
    public static String defaultValue = "";

    /** Source of the MMS settings; null means the defaults. */
    public static ConfigSource defaultSource = null;

    public static final String smsReportKey = "pref_key_sms_delivery_reports";
    public static final String mmsReportKey = "pref_key_mms_delivery_reports";
    public static final String mmsReadReportKey = "pref_key_mms_read_reports";
    public static final String mmsAutoRetrievalKey = "pref_key_mms_auto_retrieval";
    public static final String mmsRoamingRetrievalKey = "pref_key_mms_retrieval_during_roaming";
    public static final String mmsEnableKey = "pref_key_mms_enable";

    private ServerConfig() {
    }
}
