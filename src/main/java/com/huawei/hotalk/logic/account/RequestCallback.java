/*
 * Declares the callbacks a platform request reports to: start, open connection, success and
 * failure.
 */
package com.huawei.hotalk.logic.account;

import java.net.HttpURLConnection;

/**
 * 平台请求回调接口定义。
 * */
public interface RequestCallback {
    public void onStart();
    public void onConnected(HttpURLConnection connection);
    public void onSuccess();
    public void onFailure();
}
