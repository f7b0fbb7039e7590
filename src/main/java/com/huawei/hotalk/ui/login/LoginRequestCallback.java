/*
 * Request callback for AccountLoginSuperActivity that turns each request stage into a message on
 * the activity's handler: 2002 on start, 2003 on success and 2004 on failure. onConnected reads
 * the HTTP body as XML through SmsAuthResponseHandler, keeps the Set-Cookie header on the activity
 * and posts the parsed response as 2001.
 */
package com.huawei.hotalk.ui.login;

import android.os.Message;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.logic.account.RequestCallback;
import com.huawei.hotalk.logic.account.UserSmsAuthResponse;
import com.huawei.hotalk.logic.account.SmsAuthResponseHandler;

import java.io.InputStream;
import java.net.HttpURLConnection;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

final class LoginRequestCallback implements RequestCallback {
    private AccountLoginSuperActivity activity;

    LoginRequestCallback(AccountLoginSuperActivity accountLoginSuperActivity) {
        this.activity = accountLoginSuperActivity;
    }

    @Override
    public final void onStart() {
        activity.handler.sendEmptyMessage(2002);
    }

    @Override
    public final void onConnected(HttpURLConnection connection) {
        if (connection != null) {
            try {
                // A null stream or any exception during parsing posts no message, so the screen
                // then sees only the other stage messages.
                InputStream inputStream = connection.getInputStream();
                if (inputStream != null) {
                    SAXParserFactory spf = SAXParserFactory.newInstance();
                    // Namespace awareness is set on the factory before the parser is created, so
                    // the parser reports namespace-aware element names to the handler.
                    spf.setNamespaceAware(true);
                    SAXParser sp = spf.newSAXParser();
                    SmsAuthResponseHandler smsResponseHandler = new SmsAuthResponseHandler();
                    sp.parse(inputStream, smsResponseHandler);
                    inputStream.close();
                    // The header is read after the body has been parsed and is stored in the
                    // activity's phoneNumber field.
                    activity.phoneNumber = connection.getHeaderField("Set-Cookie");
                    UserSmsAuthResponse smsAuthResponse = smsResponseHandler.getResponse();
                    // Every field of the parsed response is logged under the SMSAuthCodeRsp tag
                    // before it is handed on.
                    Logger.log(
                            "SMSAuthCodeRsp",
                            "resultCode: " + smsAuthResponse.resultCode + "\nversion: " + smsAuthResponse.version + "\nuserID: "
                                    + smsAuthResponse.userId + "\nmobilePhone: " + smsAuthResponse.mobilePhone + "\nsiteID: "
                                    + smsAuthResponse.siteId + "\nerrorCode: " + smsAuthResponse.errorCode + "\nerrorDesc: "
                                    + smsAuthResponse.errorDesc);
                    // The response travels in obj; AccountSmsCodeHandler casts obj for 2001 back
                    // to UserSmsAuthResponse.
                    Message message = new Message();
                    message.what = 2001;
                    message.obj = smsAuthResponse;
                    activity.handler.sendMessage(message);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void onSuccess() {
        activity.handler.sendEmptyMessage(2003);
    }

    @Override
    public final void onFailure() {
        activity.handler.sendEmptyMessage(2004);
    }
}
