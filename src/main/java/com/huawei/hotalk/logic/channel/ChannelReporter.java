/*
 * Reports this install's distribution channel and device details to a server once, then records
 * success so later calls return at once. reportChannel gathers the account sid and decrypted
 * service token from app preferences, the product name, the first line of a raw resource as the
 * channel code, screen size, model, IMEI, SIM serial, Wi-Fi MAC and app version. It posts them as
 * JSON over HTTPS and passes the reply to handleResponse. Only a reply whose code is 0 writes the
 * reported flag to channelPrefs. Any early return, HTTP error, non-zero code or exception leaves
 * the flag unset, so the next reportChannel call tries again.
 */
package com.huawei.hotalk.logic.channel;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lorvitro.android.util.log.Logger;
import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.util.CommonUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChannelReporter {
    private final String logTag = "Channel";
    private Context context = null;
    /**
     * Values gathered by reportChannel; each call overwrites them, and they are only read while
     * building the request.
     */
    private String sidUid = null;
    private String serviceToken = null;
    private String productName = null;
    private String timeStamp = null;
    private String channelCode = null;
    private String screenSize = null;
    private String deviceModel = null;
    private String imei = null;
    private String simSerial = null;
    private String macAddress = null;
    private String appVersion = null;
    private String sessionId = null;
    private String userToken = null;
    /**
     * Holds only the reported flag in this class, kept apart from appPrefs, which supplies the sid
     * and token.
     */
    private SharedPreferences channelPrefs = null;
    private SharedPreferences appPrefs = null;
    // 判断是否已上报的标识
    private final String reportedKey = "isChannelReported";

    /**
     * Values of the reply's "code" field; only CODE_OK marks the channel as reported, the others
     * are just logged.
     */
    private final int CODE_OK = 0;
    private final int CODE_VERIFY_FAILED = 1;
    private final int CODE_PARAMS_ILLEGAL = 2;
    private final int CODE_SERVER_ERROR = 3;
    
    /**
     * Hidden so that every instance carries a Context; without one the preference fields would
     * stay null.
     */
    @SuppressWarnings("unused")
	private ChannelReporter () {
    }
    
	/**
	 * Opens both preference files at once, so contex must be non-null; the raw resource and system
	 * services are also read later through this context.
	 */
	public ChannelReporter(Context contex) {
		this.context = contex;
		this.channelPrefs = this.context.getSharedPreferences("SolnoRa_Properties_con", Context.MODE_PRIVATE);
		this.appPrefs = this.context.getSharedPreferences("SolnoRa_Properties", Context.MODE_PRIVATE);
	}
	
	/**
	 * Does nothing for a null response, and returns early for any status other than 200. Otherwise
	 * it joins the body lines without separators, parses the text as JSON and acts on "code"; read
	 * or parse failures are only printed.
	 */
	private void handleResponse(HttpResponse response) {
	    if (response != null) {
            if (HttpStatus.SC_OK != response.getStatusLine().getStatusCode()) {
                Logger.log(logTag, "Failed to send http post, HttpStatus:" + response.getStatusLine().getStatusCode());
                return;
            }

            Logger.log(logTag, "Successful to send http post.");

            InputStream instream;
            BufferedReader reader = null;
            try {
                instream = response.getEntity().getContent();
                StringBuilder builder = new StringBuilder();
                // InputStreamReader without a charset decodes with the platform default.
                reader = new BufferedReader(new InputStreamReader(instream));
                String line = reader.readLine();
                while (line != null) {
                    builder.append(line);
                    line = reader.readLine();
                }

                // An empty body records nothing, so the report is retried on the next call.
                if (builder.length() != 0) {
                    JSONObject jsonObject = new JSONObject(builder.toString());
                    // getInt throws JSONException when "code" is missing or not numeric; that
                    // exception is caught below.
                    int statusCode = jsonObject.getInt("code");
                    switch (statusCode) {
					case CODE_OK:
						SharedPreferences.Editor edit = channelPrefs.edit();
						// Any non-empty value counts as reported in reportChannel; commit writes
						// it synchronously.
						edit.putString(reportedKey, "1").commit();
						Logger.log(logTag, "report successfully");
						break;
					case CODE_VERIFY_FAILED:
						Logger.log(logTag, "report failed: verify failed. code:" + CODE_VERIFY_FAILED);
						break;
					case CODE_PARAMS_ILLEGAL:
						Logger.log(logTag, "report failed: params illegal. code:" + CODE_PARAMS_ILLEGAL);
						break;
					case CODE_SERVER_ERROR:
						Logger.log(logTag, "report failed: server error. code:" + CODE_SERVER_ERROR);
						break;
					default:
						Logger.log(logTag, "report failed: unknown error. code:" + statusCode);
						break;
					}
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // Closing the reader also closes the entity's content stream.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

	/**
	 * 读取渠道配置信息
	 * 
	 * @return 渠道配置文件的第一行
	 */
	private String readChannelCode() {
		// Returns "" when the resource cannot be read.
		String channelCode = "";
		InputStream inputStream = context.getResources().openRawResource(R.raw.file);
		ByteArrayOutputStream sb = null;
		try {
			sb = new ByteArrayOutputStream();
			// Copies byte by byte; toString then decodes with the platform default charset.
			int len = inputStream.read();
			while (len != -1) {
				sb.write(len);
				len = inputStream.read();
			}
			String read = sb.toString();

			// Example: content "abc\nxyz" gives "abc". An empty file splits into one empty string,
			// so "" is returned and reportChannel stops. Only "\n" splits, so a "\r" before it
			// stays on the code.
			String[] readAll = read.split("\\n");
			if (readAll.length > 0) {
				channelCode = readAll[0];
			}
		} catch (IOException e) {
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
			}
		}

		return channelCode;
	}
	
    /**
     * Returns versionName, or "" when the package info cannot be found.
     */
    private String getAppVersion() {
        String appVersion = "";
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (packageInfo != null) {
                appVersion = packageInfo.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.log(logTag, "version can not retrived.");
        }
        
        return appVersion;
    }

	
	/***
	 * 根据条件判断是否需要上报渠道信息
	 */
	public final void reportChannel() {
		// Example: a stored "1" means reported and returns. A missing key or "" continues.
		boolean isReported = (TextUtils.isEmpty(channelPrefs.getString(reportedKey, null))) ? false : true;
		if (isReported || appPrefs == null) {
			return;
		}
		
		// A missing key yields "", which counts as no sid below.
		sidUid = appPrefs.getString("solnora_base64_sid_uid", "");
		boolean isSuccess = true;
		try {
			String token = appPrefs.getString("solnora_base64_service_token", "");
			// trim makes a whitespace-only token count as empty.
			if (TextUtils.isEmpty(token.trim())) {
				isSuccess = false;
			} else {
				// Any exception from decrypt is caught below and treated like an empty token.
				serviceToken = CommonUtil.decrypt(token);
			}
		} catch (Exception e) {
			isSuccess = false;
		}

		if (!isSuccess) {
			// token为空或解密失败时清除本地保存的token
			GlobalState.serviceToken = null;
			GlobalState.base64ServiceToken = null;
			serviceToken = "";
			// Removes both the plain and the base64 token keys, committing each separately.
			appPrefs.edit().remove("solnora_service_token").commit();
			appPrefs.edit().remove("solnora_base64_service_token").commit();
		}
		// The report goes ahead when either the sid or the token is non-empty.
		if (TextUtils.isEmpty(sidUid) && TextUtils.isEmpty(serviceToken)) {
			return;
		}

		productName = context.getString(R.string.production_name);
		if (TextUtils.isEmpty(productName)) {
			return;
		}
		
		channelCode = readChannelCode();
		if (TextUtils.isEmpty(channelCode)) {
			return;
		}
		
		// 屏幕宽*高
		screenSize = "";
		// Example: width 480 and height 800 give "480 * 800"; if either is 0 the field stays "".
		if (GlobalState.screenWidth != 0 && GlobalState.screenHeight != 0) {
		    screenSize = new StringBuilder().append(GlobalState.screenWidth).append(" * ").append(GlobalState.screenHeight).toString();
		}
		// 机型和imei
        deviceModel = null == Build.MODEL ? "" : Build.MODEL;
        // Null identifiers below are replaced by "", so the JSON always holds strings for them.
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = telephonyManager.getDeviceId();
        imei = null == deviceId ? "" : deviceId;
        // sim串号
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String simSerialNumber = telephonyManager.getSimSerialNumber();
        simSerial = null == simSerialNumber ? "" : simSerialNumber;
        // mac
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String mac = wifiManager.getConnectionInfo().getMacAddress();
        macAddress = null == mac ? "" : mac;
        // 版本
        appVersion = getAppVersion();
        
		
        // isSuccess is reused for the network phase.
        isSuccess = true;
        HttpResponse response = null;
        HttpClient client = null;
        try {
            // Body shape: {"st":token, "sid":sid, "info":{p, dc, screen, model, imei, sim, mac,
            // ver}}.
            JSONObject sendObject = new JSONObject();
            JSONObject params = new JSONObject();
            sendObject.put("st", serviceToken);
            sendObject.put("sid", sidUid);
            params.put("p", productName);
            params.put("dc", channelCode);
            params.put("screen", screenSize);
            params.put("model", deviceModel);
            params.put("imei", imei);
            params.put("sim", simSerial);
            params.put("mac", macAddress);
            params.put("ver", appVersion);
            sendObject.put("info", params);
            Logger.log(logTag, "channel:" + params);

            HttpPost post = new HttpPost("https://m.chat-portal.example/dc");
            StringEntity stringEntity = new StringEntity(sendObject.toString(), "UTF-8");
            post.setEntity(stringEntity);
            client = new DefaultHttpClient();
            
            // Blocks until the server answers, so reportChannel must not run on Android's main
            // thread.
            response = client.execute(post);
        } catch (JSONException | UnsupportedEncodingException e) {
            isSuccess = false;
        } catch (ClientProtocolException e) {
            isSuccess = false;
        } catch (IOException e) {
            isSuccess = false;
        } 
        // client is still null when JSON or entity building failed before it was created.
        if (!isSuccess) {
            Logger.log(logTag, "Some exception occurs when sending http post.");
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
            return;
        }

        // finally shuts the connection manager down even if handleResponse throws a runtime
        // exception.
        try {
            handleResponse(response);
        } finally {
            client.getConnectionManager().shutdown();
        }
	}
}
