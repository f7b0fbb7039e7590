/*
 * Builds a GET IQ addressed to "im.example" with an empty secret element in
 * "solnora:iq:secretkey". The secret field is not sent; it only holds a value given through
 * setSecret.
 */
package com.welvelix.com.solnora.packet;

import com.welvelix.org.jivesoftware.smack.packet.IQ;

public class SecretKey extends IQ {
	
	private String secret = null;
	
	public SecretKey() {
		this.setTo("im.example");
		this.setType(Type.GET);
	}
	
	@Override
	public String getChildElementXML(){
		StringBuilder localStringBuilder = new StringBuilder();
		localStringBuilder.append("<secret xmlns=\"solnora:iq:secretkey\"/>\n");
		
		return localStringBuilder.toString();
	}

	public String getSecret() {
		return secret;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}
	
}
