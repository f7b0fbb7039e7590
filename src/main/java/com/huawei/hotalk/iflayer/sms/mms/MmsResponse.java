package com.huawei.hotalk.iflayer.sms.mms;

/**
 * Outcome of an MMS upload: success, the kind (type 0-3) and server path of the uploaded part,
 * and the MMS and SMS rows and numbers it belongs to.
 */
public final class MmsResponse {
    public boolean success;
    public boolean legal;
    public int error;
    public int type;
    public String name;
    public String path;
    public String size;
    public String mmsUri;
    public String smsUri;
    public String[] numbers;
}
