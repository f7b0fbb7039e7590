/*
 * Receives an int result code together with the request state it concerns.
 */
package com.huawei.hotalk.iflayer.base;

public interface ResultCallback {
    void onResult(int i, RequestState requestState);
}
