/*
 * Asks the TRS server over HTTPS for the push server address. queryTrsServer builds a request URL
 * from the SIM operator code, the device id from PushUtils.getDeviceId16, the stored BelongId, the
 * app version code and an info code chosen from the service's static state. It then makes up to
 * three attempts, two seconds apart. A reply line starting with 0 becomes ContentValues holding as
 * many of ip, port, time and BelongId as the line supplies; any other status returns null at once.
 */
package com.solnora.push.pushagent;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public final class TrsClient {

	/**
	 * Starts at -1; a value of 13 makes queryTrsServer stop right after connecting.
	 */
	public static int trsCertExpCode = -1;

	public static ContentValues queryTrsServer(Context context) {
		String mccMnc = ((TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();

		String deviceId16 = PushUtils.getDeviceId16(context);

		String belongId = "-1";
		PushServerInfoStore pushServerInfoStore = new PushServerInfoStore(
				context);
		if (pushServerInfoStore.contains("BelongId")) {
			belongId = pushServerInfoStore.getString("BelongId");
		}

		// A stored but empty BelongId also falls back to -1.
		if (TextUtils.isEmpty(belongId)) {
			belongId = "-1";
		}

		int versionCode = getVersionCode(context);

		int trsInfoCode = -1;

		// The checks run in order: trsQueryState 7 to 9 come first, then pendingQueryType 0, then
		// lastErrorCode 1, then the other pendingQueryType codes, then lastErrorCode 10 and 11.
		// For example, trsQueryState 0, pendingQueryType 3 and lastErrorCode 1 give info 1. If
		// nothing matches, info stays -1.
		if (7 == SafePushChannelService.trsQueryState) {
			trsInfoCode = 7;
		} else if (8 == SafePushChannelService.trsQueryState) {
			trsInfoCode = 8;
		} else if (9 == SafePushChannelService.trsQueryState) {
			trsInfoCode = 9;
		} else if (0 == SafePushChannelService.pendingQueryType) {
			trsInfoCode = 0;
		} else if (1 == SafePushChannelService.lastErrorCode) {
			trsInfoCode = 1;
		} else if (2 == SafePushChannelService.pendingQueryType) {
			trsInfoCode = 2;
		} else if (3 == SafePushChannelService.pendingQueryType) {
			trsInfoCode = 3;
		} else if (4 == SafePushChannelService.pendingQueryType) {
			trsInfoCode = 4;
		} else if (5 == SafePushChannelService.pendingQueryType) {
			trsInfoCode = 5;
		} else if (6 == SafePushChannelService.pendingQueryType) {
			trsInfoCode = 6;
		} else if (12 == SafePushChannelService.pendingQueryType) {
			trsInfoCode = 12;
		} else if (13 == SafePushChannelService.pendingQueryType) {
			trsInfoCode = 13;
		} else if (10 == SafePushChannelService.lastErrorCode) {
			trsInfoCode = 10;
		} else if (11 == SafePushChannelService.lastErrorCode) {
			trsInfoCode = 11;
		}

		Log.i("HttpConnectionHelper", "trsInfoCode = " + trsInfoCode);

		StringBuffer sb = new StringBuffer();
		sb.append("https://push.example:5222/TRSServer/TRSRequest?")
				.append("MCCMNC").append("=").append(mccMnc)
				.append("&").append("IMEI").append("=").append(deviceId16)
				.append("&").append("BelongId").append("=").append(belongId)
				.append("&").append("version").append("=").append(versionCode)
				.append("&").append("info").append("=").append(trsInfoCode);

		Log.i("HttpConnectionHelper", "url:" + sb.toString());

		String urlstr = sb.toString();

		int retryCount = 3;
		// Each attempt builds a new TLS context and connection. An exception or an empty reply
		// falls through to the sleep and the next attempt, and after three failures the method
		// returns null.
		for (int i = 0; i < retryCount; i++) {

			SSLContext sslcontext = null;
			HttpsURLConnection connection = null;
			BufferedReader reader = null;
			try {
				sslcontext = SSLContext.getInstance("TLS");
				// A null first argument supplies no key managers; certificates are checked by a
				// TrustAllCertManager built with the context, using a fresh SecureRandom.
				sslcontext.init(
						null,
						new TrustManager[] { new TrustAllCertManager(context) },
						new SecureRandom());
				URL url = new URL(urlstr);
				connection = (HttpsURLConnection) url.openConnection();
				connection.setSSLSocketFactory(sslcontext
						.getSocketFactory());
				connection.setHostnameVerifier(new AllowAllHostnameVerifier());
				Log.i("HttpConnectionHelper", "get connection success.");

				connection.setDoOutput(true);

				connection.setDoInput(true);
				Log.i("HttpConnectionHelper", "setDoInput.");

				connection.connect();

				Log.i("HttpConnectionHelper", "mTrsCertExpCode="
						+ trsCertExpCode);
				// trsCertExpCode is read right after connect; if it is 13 the loop ends and null
				// is returned without reading a reply.
				if (13 == trsCertExpCode) {
					Log.i("HttpConnectionHelper",
							"trs certficate exception.");
					break;
				}

				Log.i("HttpConnectionHelper", "connect().");
				reader = new BufferedReader(new InputStreamReader(
						connection.getInputStream()));
				String line = reader.readLine();
				if (line != null) {
					Log.i("HttpConnectionHelper", "response:" + line);
					// The reply is one space-separated line with status, ip, port, time and
					// BelongId; for "0 h 80 60 7" the values are ip h, port 80, time 60 and
					// BelongId 7.
					String[] result = line.split(" ");
					// startsWith means a status such as "01" also counts as success.
					if (result[0].startsWith(String.valueOf(0))) {
						ContentValues values = new ContentValues();
						if (result.length > 1) {
							values.put("ip", result[1]);
						}
						if (result.length > 2) {
							// A non-numeric port or time throws, is caught below, and uses up one
							// attempt.
							values.put("port", Integer.parseInt(result[2]));
						}

						if (result.length > 3) {
							values.put("time", Long.parseLong(result[3]));
						}

						if (result.length > 4) {
							values.put("BelongId", result[4]);
						}
						return values;
					} else {
						Log.i("HttpConnectionHelper",
								"query TRS failed, error code: " + result[0]);
						// A non-zero status returns null at once without further attempts; the
						// finally block still closes the reader and connection.
						return null;
					}
				} else {
					Log.i("HttpConnectionHelper", "response is null");
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The reader and connection are closed on every path, including the early returns.
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (connection != null) {
					connection.disconnect();
				}
			}
			// wait before the next attempt
			try {
				// The sleep also runs after the third failed attempt, before the method returns
				// null.
				Thread.sleep(2000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Log.i("HttpConnectionHelper", "get IP/PORT failed, retry again.");
		}
		return null;
	}

	/**
	 * Returns this app's own versionCode, or 0 if the package lookup fails.
	 */
	public static int getVersionCode(Context context) {
		PackageManager pm = context.getPackageManager();

		try {
			PackageInfo info = pm
					.getPackageInfo(context.getPackageName(), 0);
			return info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.i("HttpConnectionHelper", "package name is not found.");
			e.printStackTrace();
		}
		return 0;
	}
}
