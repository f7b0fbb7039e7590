/*
 * Builds an X509 trust manager from a keystore in the app's assets and delegates each server check
 * to it, recording every outcome in TrsClient.trsCertExpCode.
 */
package com.solnora.push.pushagent;

import android.content.Context;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The trust manager of the TRS query: despite its name, it trusts only the roots of the bundled
 * keystore, as SSLConnectionClient does. A refused certificate sets TrsClient.trsCertExpCode to 13;
 * a trusted one clears it.
 */
final class TrustAllCertManager implements X509TrustManager {

    private X509TrustManager trustManager;

    /**
     * Any failure while loading leaves trustManager null, so later server checks fail instead of
     * the constructor throwing.
     */
    TrustAllCertManager(Context context) {
        try {
            KeyStore store = KeyStore.getInstance("BKS");
            InputStream is = context.getAssets().open("rootca_0727.bks");
            try {
                store.load(is, "123456".toCharArray());
            } finally {
                // Closes the asset stream in finally, so it is released even when load throws.
                is.close();
            }
            TrustManagerFactory factory = TrustManagerFactory.getInstance("X509");
            factory.init(store);
            trustManager = (X509TrustManager) factory.getTrustManagers()[0];
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            if (trustManager == null) {
                throw new CertificateException("rootca_0727.bks not loaded");
            }
            trustManager.checkServerTrusted(chain, authType);
            // -1 marks the last check as passed, and it is set only after the delegate returns
            // without throwing.
            TrsClient.trsCertExpCode = -1;
        } catch (CertificateException e) {
            TrsClient.trsCertExpCode = 13;
            // Rethrows after recording the code, so the handshake still fails.
            throw e;
        }
    }

    public X509Certificate[] getAcceptedIssuers() {
        return trustManager == null ? new X509Certificate[0] : trustManager.getAcceptedIssuers();
    }
}
