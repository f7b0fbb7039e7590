/*
 * Posts an XML request on a new thread for each call and reports the outcome through one of four
 * RequestCallback methods. send starts a SendRunnable, whose run calls post. post writes the
 * request's xmlHeader as a fixed-length UTF-8 body, reads the status, and picks the callback from
 * that status or from the exception. The connection is disconnected after the callback returns, so
 * onConnected must read what it needs from conn before it returns.
 */
package com.huawei.hotalk.logic.account;

import com.lorvitro.android.util.log.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Posts a request's XML to the account server on a background thread. The callback hears
 * onConnected with the open connection when the server answers 200, onSuccess when the request
 * times out, onStart when no connection can be made, and onFailure for any other answer.
 */
public final class RequestSender {
    private static final String TAG = "RequestSender";
    private static final int TIMEOUT = 30 * 1000;

    private RequestSender() {
    }

    public static void send(String url, BaseRequest request, RequestCallback callback) {
        new Thread(new SendRunnable(url, request, callback), "RequestSender").start();
    }

    static void post(String url, BaseRequest request, RequestCallback callback) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
            byte[] body = request.xmlHeader().getBytes("UTF-8");
            // The length is the UTF-8 byte count, so multi-byte characters are counted correctly
            // in the declared body size.
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
            int status = conn.getResponseCode();
            if (HttpURLConnection.HTTP_OK == status) {
                callback.onConnected(conn);
            } else {
                Logger.error(TAG, url + " answered " + status);
                callback.onFailure();
            }
        } catch (SocketTimeoutException e) {
            // SocketTimeoutException is an IOException, so this catch must stay before the general
            // one or timeouts would reach onStart instead of onSuccess.
            Logger.error(TAG, url + " timed out");
            callback.onSuccess();
        } catch (IOException e) {
            Logger.error(TAG, url + " failed: " + e);
            callback.onStart();
        } finally {
            // conn stays null when the URL could not be parsed or the connection could not be
            // opened.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static final class SendRunnable implements Runnable {
        private String url;
        private BaseRequest request;
        private RequestCallback callback;

        SendRunnable(String url, BaseRequest request, RequestCallback callback) {
            this.url = url;
            this.request = request;
            this.callback = callback;
        }

        @Override
        public void run() {
            post(url, request, callback);
        }
    }
}
