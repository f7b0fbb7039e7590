/*
 * Holds the header fields shared by platform requests and produces the XML declaration that
 * subclasses put in front of their own bodies. Defaults are set for app ID, language, client type
 * and version. Only account, client ID and user account can be set; the other fields keep their
 * initial values.
 */
package com.huawei.hotalk.logic.account;

import com.huawei.hotalk.config.AppConstants;

/**
 * 请求头信息基类。
 * */
public class BaseRequest {
    
    private String account = "";//帐号
    
    private String appId = AppConstants.solnoraPackage;//应用ID
    
    private String clientId = null;//产品ID
    
    private String languageCode = "zh";//语言代码，默认简体中文
    
    private String userAccount = null;//用户帐号
    
    private int reqClientType = 4;//请求客户端类型
    
    private String version = "01.01";//版本号

    /**
     * Returns only the UTF-8 XML declaration line; subclasses call it first and append their root
     * element after it.
     */
    public String xmlHeader() {
        StringBuilder buf = new StringBuilder();
        buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        return buf.toString();
    }

    public final String getAccount() {
        return account;
    }

    /**
     * Sets the account.
     */
    public final void setAccount (String account) {
        this.account = account;
    }

    public final String getAppId() {
        return appId;
    }

    public final void setClientId (String clientId) {
        this.clientId = clientId;
    }

    public final String getClientId() {
        return this.clientId;
    }

    public final void setUserAccount (String userAccount) {
        this.userAccount = userAccount;
    }

    public final String getLanguageCode() {
        return languageCode;
    }

    public final String getUserAccount() {
        return userAccount;
    }

    public final int getReqClientType() {
        return reqClientType;
    }

    public final String getVersion() {
        return version;
    }

}
