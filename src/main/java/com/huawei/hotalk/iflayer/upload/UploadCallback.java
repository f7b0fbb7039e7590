/*
 * Contract for uploading a file path, with a voice flag and handler.
 */
package com.huawei.hotalk.iflayer.upload;

import com.huawei.hotalk.logic.upload.UploadHandler;

public interface UploadCallback {
    int upload(String path, boolean isVoice, UploadHandler uploadHandler);
}
