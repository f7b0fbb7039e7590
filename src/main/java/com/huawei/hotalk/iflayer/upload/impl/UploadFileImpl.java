/*
 * Uploads one local file as a multipart form built fully in memory. upload checks the path,
 * handler, mcode and file, then sets the mcode and op fields and a random boundary.
 * buildMultipartBody writes the parameter parts, the file part and the closing delimiter into a
 * byte stream. upload then derives a timeout from the body size and hands the bytes and boundary
 * to a MediaUploadRequest before calling execute. One eager singleton serves all callers through
 * getInstance.
 */
package com.huawei.hotalk.iflayer.upload.impl;

import android.text.TextUtils;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.iflayer.upload.UploadCallback;
import com.huawei.hotalk.logic.upload.MediaUploadRequest;
import com.huawei.hotalk.logic.upload.UploadHandler;
import com.huawei.hotalk.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public final class UploadFileImpl implements UploadCallback {
    private static UploadFileImpl instance = new UploadFileImpl();

    public static UploadFileImpl getInstance() {
        return instance;
    }

    /** Builds the multipart form body of the given parameters and files. */
    private static ByteArrayOutputStream buildMultipartBody(List params, Map files, String boundary, long length)
            throws IOException {
        // The whole body, file bytes included, is held in this stream, so memory use grows with
        // the file size.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        StringBuilder stringBuilder = new StringBuilder();
        // Each parameter becomes its own part. mcode "abc" with boundary "7bX" gives
        // "------------7bX", a CRLF, the Content-Disposition header naming mcode, a blank line,
        // then "abc" and a CRLF.
        for (NameValuePair nameValuePair : (List<NameValuePair>) params) {
            stringBuilder.append("------------");
            stringBuilder.append(boundary);
            stringBuilder.append("\r\n");
            stringBuilder.append("Content-Disposition: form-data; name=\"" + nameValuePair.getName() + "\"\r\n");
            stringBuilder.append("\r\n");
            stringBuilder.append(nameValuePair.getValue());
            stringBuilder.append("\r\n");
        }
        // All parameter parts are written at once, encoded in the platform default charset.
        byteArrayOutputStream.write(stringBuilder.toString().getBytes());
        // With a null map, no file part and no closing delimiter are written; only the parameter
        // parts are returned.
        if (files != null) {
            for (Map.Entry entry : (Set<Map.Entry>) files.entrySet()) {
                // The map key is not used: each file part gets the form field name "file" and its
                // filename from File.getName.
                File file = (File) entry.getValue();
                StringBuilder stringBuilder2 = new StringBuilder();
                stringBuilder2.append("------------");
                stringBuilder2.append(boundary);
                stringBuilder2.append("\r\n");
                stringBuilder2.append("Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n");
                // A null or empty MIME type falls back to application/octet-stream.
                String mimeType = StringUtil.getMimeType(file.getName());
                if (TextUtils.isEmpty(mimeType)) {
                    stringBuilder2.append("Content-Type: application/octet-stream");
                } else {
                    stringBuilder2.append("Content-Type: " + mimeType);
                }
                // The two CRLFs end the header line and add the blank line that must come before
                // the raw file bytes.
                stringBuilder2.append("\r\n").append("\r\n");
                byteArrayOutputStream.write(stringBuilder2.toString().getBytes());
                // Opening an unreadable file throws FileNotFoundException, an IOException, which
                // reaches upload; the finally block closes the file on every path after it opens.
                RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r");
                try {
                    randomAccessFile.seek(0);
                    byte[] buffer = new byte[1024];
                    // limit is length + 1, and upload passes file.length() - 1, so limit equals the file
                    // size. A 3000-byte file copies 1024, 1024 and 952 bytes, then stops at the
                    // end of the file or once copied reaches 3000.
                    long limit = (length - 0) + 1;
                    int copied = 0;
                    while (true) {
                        int read = randomAccessFile.read(buffer);
                        if (read == -1 || ((long) copied) >= limit) {
                            // The trailing CRLF ends the part before the next delimiter.
                            byteArrayOutputStream.write("\r\n".getBytes());
                            break;
                        }
                        byteArrayOutputStream.write(buffer, 0, read);
                        copied += read;
                        if (0 != 0 && ((long) copied) == limit - 1025) {
                            buffer = new byte[1025];
                        }
                    }
                } finally {
                    randomAccessFile.close();
                }
            }
            // After the last file, the closing delimiter ends in "--".
            byteArrayOutputStream.write(new StringBuilder(String.valueOf("------------")).append(boundary).append("--").append("\r\n").toString().getBytes());
            return byteArrayOutputStream;
        }
        return byteArrayOutputStream;
    }

    @Override
    public final int upload(String path, boolean isVoice, UploadHandler handler) {
        Logger.info("IfUploadFileImpl", "----start uploading file : " + path);
        // Returns -2 for an empty path or a null handler, and -3 for an empty mcode, a file that
        // does not exist, or a file that cannot be read.
        if (TextUtils.isEmpty(path) || handler == null) {
            Logger.info("IfUploadFileImpl", "the url or savepath param is null");
            return -2;
        } else if (TextUtils.isEmpty(GlobalState.mcode)) {
            Logger.info("IfUploadFileImpl", "upload file stopped, mcode is empty.");
            return -3;
        } else {
            // Only existence is checked here; a file that exists but cannot be read fails later,
            // in buildMultipartBody.
            File file = new File(path);
            if (!file.exists()) {
                Logger.info("IfUploadFileImpl", "the file for uploading is not exists or is wrong.");
                return -3;
            }
            // lastIndexOf returns -1 when there is no slash, so the +1 gives 0 and the whole path
            // becomes the name.
            String name = path.substring(path.lastIndexOf("/") + 1);
            // A name without a dot keeps the whole name and an empty extension.
            int dot = name.indexOf(".") < 0 ? name.length() : name.indexOf(".");
            // The split happens at the first dot, so "a.b.amr" gives baseName "a" and extension
            // ".b.amr".
            String extension = name.substring(dot);
            String baseName = name.substring(0, dot);
            try {
                new StringBuilder(String.valueOf(new String(baseName.getBytes("utf-8")))).append(extension).toString();
                // From here on, name holds the upload endpoint passed to MediaUploadRequest; the
                // filename inside the body comes from File.getName instead.
                name = "http://mt.im.example:8080/MTS/u";
                List arrayList = new ArrayList();
                arrayList.add(new BasicNameValuePair("mcode", GlobalState.mcode));
                // op is "0" for voice and "1" for any other file.
                arrayList.add(new BasicNameValuePair("op", isVoice ? "0" : "1"));
                Map hashMap = new HashMap();
                // This single entry makes the body hold exactly one file part.
                hashMap.put(path, file);
                String boundary = UUID.randomUUID().toString();
                // The boundary is "7b" plus the last ten characters of a random UUID, twelve
                // characters in all. The same string goes to setContent and must match the
                // delimiters written into the body.
                boundary = "7b" + boundary.substring(boundary.length() - 10);
                ByteArrayOutputStream byteArrayOutputStream = buildMultipartBody(arrayList, hashMap, boundary, file.length() - 1);
                // One second per 5120 body bytes, with integer division and a 30000 ms floor. A
                // 512000-byte body gives 100000 ms; a 100000-byte body gives 19000 ms, which is
                // raised to 30000.
                int timeout = byteArrayOutputStream.size() / 5120 * 1000;
                if (timeout < 30000) {
                    timeout = 30000;
                }
                MediaUploadRequest mediaUploadRequest = new MediaUploadRequest(handler, name, timeout);
                mediaUploadRequest.setData(byteArrayOutputStream.toByteArray());
                mediaUploadRequest.setContent(boundary);
                mediaUploadRequest.execute();
            } catch (IOException e) {
                Logger.error("IfUploadFileImpl", e.toString());
                return -3;
            }
            // 0 means the request was built and execute returned without an IOException.
            return 0;
        }
    }
}
