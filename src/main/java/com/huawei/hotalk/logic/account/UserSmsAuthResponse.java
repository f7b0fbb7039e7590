/*
 * Holds the fields of an SMS auth response, which the SAX handler fills in. The string fields
 * start empty so that parsed text can be appended to them, and resultCode stays -1 until a result
 * element supplies it.
 */
package com.huawei.hotalk.logic.account;

import com.lorvitro.android.util.log.Logger;

/**
 * 短信认证响应数据。
 * */
public final class UserSmsAuthResponse {
    
    public int resultCode = -1;//返回结果编号
    
    public String version = "";//协议版本号
    
    public String userId = "";//用户ID
    
    public String mobilePhone = "";
    
    public String tgc = "";//tgc
    
    public String serviceToken = "";//ServiceToken
    
    public String siteId = "";//站点编号
    
    public String errorCode = "";//错误编号
    
    public String errorDesc = "";//错误描述
    
    /**
     * 打印服务器响应数据，令牌不输出明文。
     * */
    public final void logResponse () {
        
        // TGC and ServiceToken are printed as asterisks, and mobilePhone is not printed at all.
        Logger.log( "UserSMSAuthRsp", "resultCode: " + resultCode + "\n" + 
                "version: " + version + "\n" + 
                "userID: " + userId + "\n" + 
                "TGC: ***" + "\n" + 
                "ServiceToken: ***" + "\n" + 
                "siteID: " + siteId + "\n" + 
                "errorCode: " + errorCode + "\n" + 
                "errorDesc: " + errorDesc );
    }
}
