/*
 * Sends the push acknowledgement built by PushPayloadBuilder as a UTF-8 form POST on the thread
 * that runs the task, and skips messages without a verify code. Each caught failure from building
 * or sending is logged as one generic message; otherwise the response status is logged. The HTTP
 * client's connection manager is shut down at the end whenever a client was created.
 */
package com.huawei.hotalk.push;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.logic.push.PushInfo;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;

final class PushPostTask implements Runnable {

	private final PushInfo pushInfo;
	private PushMessagesReceiver m;

	PushPostTask(PushMessagesReceiver receiver, PushInfo info) {
		m = receiver;
		pushInfo = info;
	}

	@Override
	public final void run() {
		boolean hasE = false;
		String vCode = pushInfo.getVerifyCode();
		// With no verify code, no request is built or sent.
		if (vCode == null || vCode.length() <= 0) {
			return;
		}

		HttpResponse hResp = null;
		HttpClient hClient = null;
		// The client is only created after the payload and entity are built, so a failure there
		// leaves hClient null and nothing to shut down.
		try {
			List<NameValuePair> params = new PushPayloadBuilder(m, pushInfo).getParams();
			HttpPost hPost = new HttpPost("http://push.server.example/s");
			hPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			hClient = new DefaultHttpClient();
			hResp = hClient.execute(hPost);
		} catch (JSONException exp1) {
			hasE = true;
		} catch (IllegalArgumentException iae) {
			hasE = true;
		} catch (UnsupportedEncodingException uee) {
			hasE = true;
		} catch (ClientProtocolException cpe) {
			hasE = true;
		} catch (IOException ioe) {
			hasE = true;
		} catch (OutOfMemoryError ome) {
			hasE = true;
		}

		// When an exception was caught, the response is not examined.
		if (hasE == true) {
			Logger.debug("PushMessagesReceiver", "Some exception occurs when sending http post.");
		} else {
			if (null != hResp) {
				// Only 200 counts as success; any other status is logged with its code.
				if (HttpStatus.SC_OK == hResp.getStatusLine().getStatusCode()) {
					Logger.debug("PushMessagesReceiver", "Successful to send http post.");
				} else {
					int stCodes = hResp.getStatusLine().getStatusCode();
					Logger.debug("PushMessagesReceiver", "Failed to send http post, HttpStatus:" + stCodes);
				}
			}
		}
		// Releases the client's connections whether or not the request succeeded.
		if (hClient != null) {
			hClient.getConnectionManager().shutdown();
		}
	}
}
