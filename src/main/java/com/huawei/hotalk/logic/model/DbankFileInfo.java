/*
 * Holds one file's metadata: id, names, type, md5, url, sizes and paths. kind starts as "FILE".
 * toString prints only fileName, md5, url, fileSize and localPath, so name, path, size and fileId
 * never appear in it.
 */
package com.huawei.hotalk.logic.model;

public final class DbankFileInfo {
    public String fileId;
    public String fileType;
    public String name;
    public String path;
    public long size;
    public String fileName;
    public String kind;
    public String md5;
    public String localPath;
    public long fileSize;
    public String url;

    public DbankFileInfo() {
        this.kind = "FILE";
    }

    @Override
    public final String toString() {
        return " dbank_file_name = " + this.fileName + "   dbank_file_md5 = " + this.md5 + "   dbank_file_url = " + this.url + "  dbank_file_size = " + this.fileSize + "      dbank_file_path = " + this.localPath;
    }
}
