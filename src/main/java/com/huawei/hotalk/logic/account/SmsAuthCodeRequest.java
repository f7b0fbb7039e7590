/*
 * Builds the SMSAuthCodeReq XML body for fetching an SMS verification code. It adds account type,
 * user account and verify code to the inherited header fields. The endpoint URL is built from the
 * configured HTTP port.
 */
package com.huawei.hotalk.logic.account;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.config.ServerConfig;

/**
 * 短信验证码拉取请求。
 * */
public final class SmsAuthCodeRequest extends BaseRequest {
    
    /**
     * This is built once at class initialisation, so it uses whatever port value ServerConfig
     * holds at that time.
     */
    public static String SMS_AUTH_CODE_URL = "https://setting1.hicloud.com:" 
        + ServerConfig.httpPort + "/AccountServer/IUserInfoMng/getSMSAuthCode";
    
    public static int SMS_REQ_TYPE = 2;
    
    private int accountType = 0;//帐号类型
    
    private String verifyCode = null;//验证码内容
    
    public SmsAuthCodeRequest() {
        super();
    }

    @Override
    public final String xmlHeader() {
        StringBuilder buf = new StringBuilder();
        
        buf.append(super.xmlHeader());
        buf.append("<SMSAuthCodeReq>\n");
        buf.append("\t<version>" + super.getVersion() + "</version>\n");
        buf.append("\t<accountType>" + accountType + "</accountType>\n");
        // Unlike UserSmsAuthRequest, fields here are written without null checks, so an unset user
        // account or verify code is written as the text null.
        buf.append("\t<userAccount>" + super.getUserAccount() + "</userAccount>\n");
        buf.append("\t<languageCode>" + super.getLanguageCode() + "</languageCode>\n");
        buf.append("\t<reqClientType>" + super.getReqClientType() + "</reqClientType>\n");
        buf.append("\t<smsReqType>" + 2 + "</smsReqType>\n");
        buf.append("\t<verifyCode>" + verifyCode + "</verifyCode>\n");
        
        buf.append("</SMSAuthCodeReq>\n");
        
        Logger.log( "SMSAuthCodeReq", "toXML(): \n" + buf.toString());
        
        return buf.toString();
    }
    
    public final void setAccountType(int type) {
        this.accountType = type;
    }
    
    public final void setVerifyCode(String code) {
        this.verifyCode = code;
    }
}
