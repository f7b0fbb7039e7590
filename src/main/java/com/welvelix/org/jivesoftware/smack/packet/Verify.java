/*
 * Builds a SET IQ carrying a verify element with optional mobile, verifycode and sid children,
 * each written only when non-null.
 */
package com.welvelix.org.jivesoftware.smack.packet;

public class Verify extends IQ {

	private String sid = null;
	private String mobile = null;
	private String verifycode = null;

	public Verify() {
		setType(IQ.Type.SET);
	}

	@Override
	public String getChildElementXML() {
		StringBuilder builder = new StringBuilder();
		// Children always appear in the order mobile, verifycode, sid, whatever order the setters
		// were called in. With only sid set, the body between the verify tags is a single
		// tab-indented sid line.
		builder.append("<verify xmlns=\"solnora:iq:verify\">\n");
		if (mobile != null) {
			builder.append("	<mobile>").append(mobile).append("</mobile>\n");
		}
		if (verifycode != null)
			builder.append("	<verifycode>").append(verifycode)
					.append("</verifycode>\n");
		if (sid != null)
			builder.append("	<sid>").append(sid).append("</sid>\n");
		builder.append("</verify>\n");
		return builder.toString();
	}

	public String getMobile() {
		return mobile;
	}

	public String getSid() {
		return sid;
	}

	public String getVerifycode() {
		return verifycode;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public void setVerifycode(String verifycode) {
		this.verifycode = verifycode;
	}

}
