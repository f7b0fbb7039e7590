/*
 * Builds the XML body for the up-SMS authorization check by appending a ChkUpSMSAuthReq element to
 * the base request header.
 */
package com.huawei.hotalk.logic.upsms;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.config.ServerConfig;
import com.huawei.hotalk.logic.account.BaseRequest;

public final class ChkUpSmsAuthReq extends BaseRequest {
	
	/**
	 * Computed once when the class loads, so it keeps the port value read at that moment.
	 */
	public static String url = "https://account.example:" + ServerConfig.httpPort + "/AccountServer/IUserInfoMng/chkUpSMSAuth";
	
	@Override
	public String xmlHeader() {
		StringBuilder sb = new StringBuilder();
		sb.append(super.xmlHeader());
		sb.append("<ChkUpSMSAuthReq>\n");
		// Version, device id and app id are left out when null; smsReqType and reqClientType are
		// always written.
		if (null != getVersion())
			sb.append("\t<version>" + getVersion() + "</version>\n");
		if (null != getClientId())
			sb.append("\t<deviceId>" + getClientId() + "</deviceId>\n");
		
		sb.append("\t<smsReqType>" + 2 + "</smsReqType>\n");
		if (null != getAppId())
			sb.append("\t<appId>" + getAppId() + "</appId>\n");
		sb.append("\t<reqClientType>" + getReqClientType() + "</reqClientType>\n");
		sb.append("</ChkUpSMSAuthReq>\n");
		Logger.debug("ChkUpSMSAuthReq", "toXML(): \n" + sb.toString());
		return sb.toString();
	}

}
