/*
 * Turns each stage of the SMS code verification request into a message on the activity's handler:
 * 2007 on start, 2008 on success and 2009 on failure. onConnected parses the XML reply with
 * UserSmsAuthResponseHandler, logs it and posts it as 2006. A null stream or any exception also
 * posts 2007.
 */
package com.huawei.hotalk.ui.login;

import android.os.Message;

import com.huawei.hotalk.logic.account.RequestCallback;
import com.huawei.hotalk.logic.account.UserSmsAuthResponse;
import com.huawei.hotalk.logic.account.UserSmsAuthResponseHandler;

import java.io.InputStream;
import java.net.HttpURLConnection;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * 短信验证码回调接口实现
 *
 */
final class SmsRequestCallback implements RequestCallback {
    private AccountSmsCodeLoginActivity activity;

    SmsRequestCallback(AccountSmsCodeLoginActivity accountSmsCodeLoginActivity) {
        this.activity = accountSmsCodeLoginActivity;
    }

    @Override
    public final void onStart() {
        activity.handler.sendEmptyMessage(2007);
    }

    @Override
    public final void onConnected(HttpURLConnection connection) {
        // A null connection posts no message at all.
        if (connection != null) {
            try {
                InputStream inputStream = connection.getInputStream();
                if (inputStream != null) {
                    SAXParserFactory spf = SAXParserFactory.newInstance();
                    spf.setNamespaceAware(true);
                    SAXParser sp = spf.newSAXParser();
                    UserSmsAuthResponseHandler suReponseHandler = new UserSmsAuthResponseHandler();
                    try {
                        sp.parse(inputStream, suReponseHandler);
                    } finally {
                        inputStream.close();
                    }
                    UserSmsAuthResponse smsAuthResponse = suReponseHandler.getResponse();
                    // Logged before posting; for 2006, AccountSmsCodeHandler reads resultCode and
                    // serviceToken from this object.
                    smsAuthResponse.logResponse();
                    Message message = new Message();
                    message.what = 2006;
                    message.obj = smsAuthResponse;
                    activity.handler.sendMessage(message);
                } else {
                    activity.handler.sendEmptyMessage(2007);
                }
            } catch (Exception e) {
                e.printStackTrace();
                activity.handler.sendEmptyMessage(2007);
            }
        }
    }

    @Override
    public final void onSuccess() {
        activity.handler.sendEmptyMessage(2008);
    }

    @Override
    public final void onFailure() {
        activity.handler.sendEmptyMessage(2009);
    }
}
