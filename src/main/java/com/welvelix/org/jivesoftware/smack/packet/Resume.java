/*
 * Builds a SET IQ carrying a resume element with optional sessionid and sequnce children, each
 * written only when its field is non-null.
 */
package com.welvelix.org.jivesoftware.smack.packet;

public class Resume extends IQ {
	
	private String sessionId = null;
	private String sequnce = null;
	
	public Resume(){
		setType(IQ.Type.SET);
	}
	
	@Override
	public String getChildElementXML() {
		StringBuilder builder = new StringBuilder();
		// The leading tab here and the two-tab indent on the children are part of the returned
		// string, not just source formatting.
		builder.append("	<resume xmlns=\"solnora:iq:resume\">\n");
		
		if (sessionId != null){
			builder.append("		<sessionid>").append(sessionId).append("</sessionid>\n");
		}
		if (sequnce != null){
			builder.append("		<sequnce>").append(sequnce).append("</sequnce>\n");
		}
		builder.append("	</resume>\n");
		return builder.toString();
	}

	public String getSequnce() {
		return sequnce;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSequnce(String sequnce) {
		this.sequnce = sequnce;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

}
