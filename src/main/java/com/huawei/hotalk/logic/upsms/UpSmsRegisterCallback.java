/*
 * Handles the HTTP reply to the register request by parsing it with UserSmsAuthResponseHandler and
 * reporting to the manager's handler. With resultCode 0 it stores the service token in
 * GlobalState, saves tokens and session, then posts message 5 with the response. A nonzero code is
 * posted as message 6 with that code. Every other path posts message 6 with 1; these paths are
 * start, success, failure, a null stream and any exception.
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

final class UpSmsRegisterCallback implements RequestCallback {

	private UpSmsRegisterManager manager;

	UpSmsRegisterCallback(UpSmsRegisterManager manager) {
		this.manager = manager;
	}

	@Override
	public void onStart() {
		manager.handler.sendMessage(manager.handler.obtainMessage(6, 1));		
	}

	@Override
	public void onConnected(HttpURLConnection conn) {
		
		// A null connection posts nothing.
		if (null != conn) {
			try {
				InputStream httpInputStream = conn.getInputStream();
				if (null != httpInputStream) {
					SAXParserFactory parserFactory = SAXParserFactory
							.newInstance();
					parserFactory.setNamespaceAware(true);
					SAXParser parser = parserFactory.newSAXParser();
					UserSmsAuthResponseHandler handler = new UserSmsAuthResponseHandler();
					try {
						parser.parse(httpInputStream, handler);
					} finally {
						httpInputStream.close();
					}
					UserSmsAuthResponse authResp = handler.getResponse();
					// A null response makes this throw, and the catch below reports it as message
					// 6 with 1.
					authResp.logResponse();

					if (0 == authResp.resultCode) {
						// Tokens are stored and persisted before message 5 is queued, so the
						// success handling already sees them.
						GlobalState.serviceToken = authResp.serviceToken;
						GlobalState.encodedServiceToken = CommonUtil.buildEncodedParams(authResp.serviceToken);
						SolnoRaPrefs.saveServiceTokens();
						SolnoRaPrefs.saveSession();
						Message msg = new Message();
						msg.what = 5;
						msg.obj = authResp;
						manager.handler.sendMessage(msg);
					} else {
						manager.handler.sendMessage(manager.handler
								.obtainMessage(6, authResp.resultCode));
					}
				} else {
					manager.handler.sendMessage(manager.handler.obtainMessage(6, 1));
				}
			} catch (Exception e) {
				Logger.error("UpSMSRegisterManager", e.toString());
				manager.handler.sendMessage(manager.handler.obtainMessage(6, 1));
			}
		}
	}

	@Override
	public void onSuccess() {
		manager.handler.sendMessage(manager.handler.obtainMessage(6, 1));
	}

	@Override
	public void onFailure() {
		manager.handler.sendMessage(manager.handler.obtainMessage(6, 1));
	}

}
