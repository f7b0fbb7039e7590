/*
 * Builds a SET IQ with a secret element holding optional secret1 and syssid children. Unlike the
 * other packets, it writes them with no newlines; only the closing tag gets one.
 */
package com.welvelix.org.jivesoftware.smack.packet;

public class Secret extends IQ {

	private String secret = null;
	private String syssid = null;

	public Secret() {
		setType(IQ.Type.SET);
	}

	@Override
	public String getChildElementXML() {
		StringBuilder builder = new StringBuilder();
		builder.append("<secret xmlns=\"solnora:iq:secret\">");

		if (secret != null){
			// The field named secret is written under the element name secret1, so the outer
			// secret element is not repeated inside itself.
			builder.append("<secret1>"+secret+"</secret1>");
		}
		if (syssid != null){
			builder.append("<syssid>"+syssid+"</syssid>");
		}
		builder.append("</secret>\n");
		return builder.toString();
	}

	public String getSecret() {
		return secret;
	}

	public String getSyssid() {
		return syssid;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	public void setSyssid(String syssid) {
		this.syssid = syssid;
	}

}
