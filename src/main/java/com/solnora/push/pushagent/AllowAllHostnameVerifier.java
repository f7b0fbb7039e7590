/*
 * Hostname verifier that logs each hostname it is asked about and returns whatever the platform's
 * default HTTPS hostname verifier decides for that hostname and session.
 */
package com.solnora.push.pushagent;

import android.util.Log;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

final class AllowAllHostnameVerifier implements HostnameVerifier {
	public boolean verify(String hostname, SSLSession session) {
		Log.i("HttpConnectionHelper", "hostname=" + hostname);
		return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
	}
}
