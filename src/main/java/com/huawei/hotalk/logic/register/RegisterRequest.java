/*
 * Builds the XML body of the up-SMS register request. The setters store optional values, and
 * xmlHeader reads them when it is called, wrapping them in an UpSMSRegisterReq element after the
 * base header. Any field still null is left out, so every setter must run before xmlHeader for its
 * value to be sent.
 */
package com.huawei.hotalk.logic.register;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.config.ServerConfig;
import com.huawei.hotalk.logic.account.BaseRequest;
import com.huawei.hotalk.logic.account.DeviceInfo;

/**
 * 上行短信注册请求: registers the device once the account server has the up SMS that carried
 * randomCode. The answer has the form of UserSMSAuthRsp.
 */
public final class RegisterRequest extends BaseRequest {

    /**
     * The port is read from ServerConfig.httpPort once, when this class is initialized, so a later
     * change to httpPort does not reach URL.
     */
    public static String URL = "https://account.example:" + ServerConfig.httpPort
            + "/AccountServer/IUserInfoMng/upSMSRegister";

    private String params = null;

    private String randomCode = null;

    private DeviceInfo deviceInfo = null;

    private String timestamp = null;

    @Override
    public final String xmlHeader() {
        // Elements go out in a fixed order: version, params, randomCode, the device info's own
        // XML, timestamp, reqClientType and appID; reqClientType is always written, while appID
        // appears only when the base class has one.
        StringBuilder buf = new StringBuilder();
        buf.append(super.xmlHeader());
        buf.append("<UpSMSRegisterReq>\n");
        buf.append("\t<version>" + super.getVersion() + "</version>\n");
        if (params != null) {
            buf.append("\t<params>" + params + "</params>\n");
        }
        if (randomCode != null) {
            buf.append("\t<randomCode>" + randomCode + "</randomCode>\n");
        }
        if (deviceInfo != null) {
            buf.append(deviceInfo.toXml());
        }
        if (timestamp != null) {
            buf.append("\t<timestamp>" + timestamp + "</timestamp>\n");
        }
        buf.append("\t<reqClientType>" + super.getReqClientType() + "</reqClientType>\n");
        if (super.getAppId() != null) {
            buf.append("\t<appID>" + super.getAppId() + "</appID>\n");
        }
        buf.append("</UpSMSRegisterReq>\n");
        // The whole body is logged before it is returned.
        Logger.log("UpSMSRegisterReq", "toXML(): \n" + buf.toString());
        return buf.toString();
    }

    public final void setParams(String params) {
        this.params = params;
    }

    public final void setRandomCode(String randomCode) {
        this.randomCode = randomCode;
    }

    public final void setDeviceInfo(DeviceInfo info) {
        this.deviceInfo = info;
    }

    public final void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
