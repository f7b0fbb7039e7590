package com.huawei.hotalk.logic.model;

import android.net.Uri;
import android.text.TextUtils;

/**
 * id -1 marks a reference with no row id.
 */
public final class AttachmentRef {
    public String address;
    public int category;
    public String fileName;
    public int flag;
    public int id;
    public String name;
    public String path;
    public int rank;
    public String sender;
    public String summary;
    public String owner;
    public String avatarUrl;
    public long time;
    public String title;
    public int type;
    public boolean deleted;
    public String uriString;

    public AttachmentRef() {
        this.id = -1;
        this.uriString = null;
        this.deleted = false;
    }

    /**
     * A non-empty uriString wins. Otherwise the uri is built from the id only when id >= 0, for
     * example id 7 gives Telephony.Mms.Part.CONTENT_URI + "/7". With neither, the result is null.
     */
    public final Uri toUri() {
        Uri uri = null;
        if (TextUtils.isEmpty(this.uriString)) {
            if (this.id >= 0) {
                uri = Uri.parse(android.provider.Telephony.Mms.Part.CONTENT_URI + "/" + this.id);
            }
        } else {
            uri = Uri.parse(this.uriString);
        }
        return uri;
    }
}
