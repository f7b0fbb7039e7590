package com.huawei.hotalk.ui.chat;

/**
 * 结束时的回调
 * 
 */
public interface OnFinishCallback {
    
    /**
     * 结束
     */
    void onFinish();
}
