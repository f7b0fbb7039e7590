package com.solnora.push.pushagent;

import android.content.Context;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * The trust manager of the TRS query: as its name says, it accepts every certificate.
 */
final class TrustAllCertManager implements X509TrustManager {

    TrustAllCertManager(Context context) {
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
