/*
 * Builds a SET IQ with a "feature" element in "solnora:iq:feature" reporting a feature string and
 * an app ID.
 */
package com.welvelix.com.solnora.packet;

import com.welvelix.org.jivesoftware.smack.packet.IQ;
import com.welvelix.org.jivesoftware.smack.util.StringUtils;

public class ReportFeatures extends IQ {


	private String appid = null;
	
	private String feature = null;
	
	public ReportFeatures()
	{
		this.setType(IQ.Type.SET);
	}
	
	public String getAppid() {
		return appid;
	}

	@Override
	public String getChildElementXML() 
	{
		StringBuilder elementXml = new StringBuilder();
		
		elementXml.append("<feature xmlns=\"solnora:iq:feature\">\n");

		// Unlike DeviceToken's optional token, both features and appid are written on every call,
		// whether or not their setters ran.
		elementXml.append("\t<features>").append(StringUtils.escapeForXML(feature)).append("</features>\n");
		elementXml.append("\t<appid>").append(StringUtils.escapeForXML(appid)).append("</appid>\n");
		elementXml.append("</feature>\n");
		
		return elementXml.toString();
	}
	
	public String getFeature() {
		return feature;
	}

	public void setAppid(String appid) {
		this.appid = appid;
	}
	
	public void setFeature(String feature) {
		this.feature = feature;
	}


}
