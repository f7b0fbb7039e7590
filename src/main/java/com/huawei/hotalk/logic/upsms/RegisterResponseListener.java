/*
 * Turns the HTTP answer to the register request into a message on the manager's handler.
 * onConnected SAX-parses the stream into a UserSmsAuthResponse. Result 0 stores the service token
 * in plain and encoded form, and also the phone number if one came back, persists them, then sends
 * code 5; every other path sends code 6.
 */
package com.huawei.hotalk.logic.upsms;

import android.os.Message;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.logic.account.RequestCallback;
import com.huawei.hotalk.logic.account.UserSmsAuthResponse;
import com.huawei.hotalk.logic.account.UserSmsAuthResponseHandler;
import com.huawei.hotalk.util.CommonUtil;
import com.huawei.hotalk.util.SolnoRaPrefs;

import java.io.InputStream;
import java.net.HttpURLConnection;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Reads the answer to the up-SMS register request. On result 0 the service token is stored and
 * the manager's handler gets code 5; otherwise code 6 with the result code.
 */
final class RegisterResponseListener implements RequestCallback {

	private UpSmsRegisterManager manager;

	RegisterResponseListener(UpSmsRegisterManager manager) {
		this.manager = manager;
	}

	private void fail(int code) {
		// Code 6 carries the failure code boxed as the message's obj.
		manager.handler.sendMessage(manager.handler.obtainMessage(6, Integer.valueOf(code)));
	}

	@Override
	public void onStart() {
		fail(1);
	}

	@Override
	public void onConnected(HttpURLConnection conn) {
		// A null connection counts as failure code 1.
		if (null == conn) {
			fail(1);
			return;
		}
		try {
			InputStream in = conn.getInputStream();
			UserSmsAuthResponseHandler handler = new UserSmsAuthResponseHandler();
			try {
				SAXParserFactory factory = SAXParserFactory.newInstance();
				factory.setNamespaceAware(true);
				SAXParser parser = factory.newSAXParser();
				parser.parse(in, handler);
			} finally {
				// The stream is closed even when parsing throws; that exception is then caught
				// below and reported as code 1.
				in.close();
			}
			UserSmsAuthResponse response = handler.getResponse();
			if (null != response && 0 == response.resultCode) {
				GlobalState.serviceToken = response.serviceToken;
				GlobalState.base64ServiceToken = CommonUtil.buildEncodedParams(response.serviceToken);
				// A missing or empty mobilePhone keeps the phone number already held in
				// GlobalState.
				if (response.mobilePhone != null && response.mobilePhone.length() > 0) {
					GlobalState.phoneNumber = response.mobilePhone;
				}
				// The tokens and the session are written through SolnoRaPrefs before code 5 is
				// sent.
				SolnoRaPrefs.saveServiceTokens();
				SolnoRaPrefs.saveSession();
				manager.handler.sendEmptyMessage(5);
			} else {
				// No parsed response gives code 1; otherwise the server's own code is passed on,
				// so a result of 17 goes out as message 6 with obj 17.
				fail(null == response ? 1 : response.resultCode);
			}
		} catch (Exception e) {
			// Any exception from reading, parsing or saving ends here.
			Logger.error("UpSMSRegisterManager", e.toString());
			fail(1);
		}
	}

	@Override
	public void onSuccess() {
		fail(1);
	}

	@Override
	public void onFailure() {
		fail(1);
	}
}
