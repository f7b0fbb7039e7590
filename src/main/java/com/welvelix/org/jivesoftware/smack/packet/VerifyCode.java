/*
 * Builds a SET IQ carrying a verifycode element with optional mobile and device children, written
 * in that order when non-null.
 */
package com.welvelix.org.jivesoftware.smack.packet;

public class VerifyCode extends IQ {

	private String mobile = null;
	private String device = null;

	public VerifyCode() {
		setType(IQ.Type.SET);
	}

	@Override
	public String getChildElementXML() {
		StringBuilder builder = new StringBuilder();

		builder.append("<verifycode xmlns=\"solnora:iq:verifycode\">\n");
		if (mobile != null)
			builder.append("	<mobile>").append(mobile).append("</mobile>\n");
		if (device != null)
			builder.append("	<device>").append(device).append("</device>\n");
		// Unlike the other packets, no newline follows this closing tag, so the returned string
		// ends right after it.
		builder.append("</verifycode>");
		return builder.toString();
	}

	public String getDevice() {
		return device;
	}

	public String getMobile() {
		return mobile;
	}

	public void setDevice(String device) {
		this.device = device;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

}
