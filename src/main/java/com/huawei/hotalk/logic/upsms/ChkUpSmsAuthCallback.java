/*
 * Handles the HTTP reply to the up-SMS authorization check by SAX-parsing it into an
 * UpSmsAuthResult and reporting to the manager's handler. A parsed result with resultCode 0 is
 * posted as message 3 carrying the result. Every other path posts message 4, which the handler
 * turns into an operator-list fetch; these paths are start, success, failure, a null stream and
 * any exception.
 */
package com.huawei.hotalk.logic.upsms;

import android.os.Message;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.logic.account.RequestCallback;

import java.io.InputStream;
import java.net.HttpURLConnection;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

final class ChkUpSmsAuthCallback implements RequestCallback {

	private UpSmsRegisterManager manager;

	ChkUpSmsAuthCallback(UpSmsRegisterManager manager) {
		this.manager = manager;
	}

	@Override
	public void onStart() {
		manager.handler.sendEmptyMessage(4);
	}

	@Override
	public void onConnected(HttpURLConnection conn) {
		// A null connection posts nothing, so the manager's flow does not advance from here.
		if (null != conn) {
			try {
				InputStream httpInputStream = conn.getInputStream();
				if (null != httpInputStream) {
					SAXParserFactory parserFactory = SAXParserFactory
							.newInstance();
					// Needed so startElement receives local names; ChkUpSmsRspHandler matches on
					// localName, which a non-namespace-aware parser may leave empty.
					parserFactory.setNamespaceAware(true);
					SAXParser parser = parserFactory.newSAXParser();
					ChkUpSmsRspHandler handler = new ChkUpSmsRspHandler();
					try {
						parser.parse(httpInputStream, handler);
					} finally {
						httpInputStream.close();
					}
					UpSmsAuthResult result = handler.getResult();
					if (null != result) {
						Logger.debug("ChkUpSMSAuthRsp", "resultCode: " + result.resultCode + 
								"\nversion: " + result.version + "\nexistFlag: " + 
								result.existFlag + "\nerrorCode: " + result.errorCode + 
								"\nerrorDesc: " + result.errorDesc);
					}
					if (null != result && 0 == result.resultCode) {
						Message msg = new Message();
						msg.what = 3;
						msg.obj = result;
						manager.handler.sendMessage(msg);
					} else {
						manager.handler.sendEmptyMessage(4);
					}
				} else {
					manager.handler.sendEmptyMessage(4);
				}
			} catch (Exception e) {
				e.printStackTrace();
				manager.handler.sendEmptyMessage(4);
			}
		}
	}

	@Override
	public void onSuccess() {
		manager.handler.sendEmptyMessage(4);
	}

	@Override
	public void onFailure() {
		manager.handler.sendEmptyMessage(4);
	}

}
