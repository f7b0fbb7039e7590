/*
 * Builds the UserSMSAuthReq XML body that submits an SMS auth code, optionally with device
 * information. Optional elements are left out when their values are null, while reqClientType and
 * smsAuthOprType are always written. The inherited user account is sent as mobilePhone.
 */
package com.huawei.hotalk.logic.account;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.config.ServerConfig;

/**
 * 用户短信认证请求。
 * */
public final class UserSmsAuthRequest extends BaseRequest {
    
    public static String USER_SMS_AUTH_URL = "https://setting1.hicloud.com:" 
        + ServerConfig.httpPort + "/AccountServer/IUserInfoMng/userSMSAuth";
    
    private String smsAuthCode = null;//短信验证码
    
    private DeviceInfo deviceInfo = null;
    
    private int smsAuthOprType = 1;//验证操作类型
    
    public UserSmsAuthRequest() {
        super();
    }

    @Override
    public final String xmlHeader() {
        StringBuilder buf = new StringBuilder();
        buf.append(super.xmlHeader());
        buf.append("<UserSMSAuthReq>\n");
        if (super.getVersion() != null) {
            buf.append("\t<version>" + super.getVersion() + "</version>\n");
        }
        if (super.getUserAccount() != null) {
            buf.append("\t<mobilePhone>" + super.getUserAccount() + "</mobilePhone>\n");
        }
        if (smsAuthCode != null) {
            buf.append("\t<smsAuthCode>" + smsAuthCode + "</smsAuthCode>\n");
        }
        if (deviceInfo != null) {
            // Inserts the DeviceInfo fragment, which brings its own tab indentation and newlines.
            buf.append(deviceInfo.toXml());
        }
        buf.append("\t<reqClientType>" + super.getReqClientType() + "</reqClientType>\n");
        buf.append("\t<smsAuthOprType>" + smsAuthOprType + "</smsAuthOprType>\n");
        if (super.getAppId() != null) {
            buf.append("\t<appID>" + super.getAppId() + "</appID>\n");
        }
        buf.append("</UserSMSAuthReq>\n");
        
        // 日志中不输出短信验证码明文
        Logger.log( "UserSMSAuthReq", "toXML(): \n" + buf.toString().replace(
                "\t<smsAuthCode>" + smsAuthCode + "</smsAuthCode>\n", "\t<smsAuthCode>***</smsAuthCode>\n"));
        
        // The returned body still contains the real code; only the logged copy is masked, by exact
        // string match. When smsAuthCode is null, the element was never appended, so the replace
        // finds nothing to change.
        return buf.toString();
    }
    
    public final void setDeviceInfo(DeviceInfo info) {
        this.deviceInfo = info;
    }
    
    public final void setSmsAuthCode(String code) {
        this.smsAuthCode = code;
    }
}
