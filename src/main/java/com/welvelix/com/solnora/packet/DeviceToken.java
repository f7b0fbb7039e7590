/*
 * Builds a SET IQ in the "solnora:iq:push" namespace carrying an enable flag, an optional device
 * token and an app ID, one child element per line.
 */
package com.welvelix.com.solnora.packet;

import com.welvelix.org.jivesoftware.smack.packet.IQ;
import com.welvelix.org.jivesoftware.smack.util.StringUtils;

public class DeviceToken extends IQ {

	private String appId = null;
	
	/**
	 * Written as a plain integer inside enable; starts at 1 unless setEnable changes it.
	 */
	private int enable = 1;
	
	private String devicetoken = null;
	
	public DeviceToken()
	{
		this.setType(IQ.Type.SET);
	}
	
	public String getAppId() {
		return appId;
	}

	@Override
	public String getChildElementXML() 
	{
		StringBuilder elementXml = new StringBuilder();
		
		elementXml.append("<push xmlns=\"solnora:iq:push\">\n");
		
		elementXml.append("\t<enable>").append(enable).append("</enable>\n");
		
		// The devicetoken element is left out entirely when no token is set, while enable and
		// appid are always written.
		if(devicetoken != null)
			elementXml.append("\t<devicetoken>").append(StringUtils.escapeForXML(devicetoken)).append("</devicetoken>\n");
		elementXml.append("\t<appid>").append(StringUtils.escapeForXML(appId)).append("</appid>\n");
		elementXml.append("</push>\n");
		
		return elementXml.toString();
	}
	
	public String getDevicetoken() {
		return devicetoken;
	}

	public int getEnable() {
		return enable;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}
	
	public void setDevicetoken(String devicetoken) {
		this.devicetoken = devicetoken;
	}

	public void setEnable(int enable) {
		this.enable = enable;
	}

}
