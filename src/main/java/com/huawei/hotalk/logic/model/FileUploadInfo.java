package com.huawei.hotalk.logic.model;

/**
 * Result of a file upload: the upload ticket (sid, tstr, secret, key) and what the file
 * server returned for the file (id, name, size, download url).
 */
public final class FileUploadInfo {
    public String sid;
    public String tstr;
    public String secret;
    public String key;
    public String fileId;
    public String fileName;
    public String fileSize;
    public String url;
}
