/*
 * Builds a SET IQ with an "x" element in "solnora:iq:mcode" carrying the escaped mcode.
 */
package com.welvelix.com.solnora.packet;

import com.welvelix.org.jivesoftware.smack.packet.IQ;
import com.welvelix.org.jivesoftware.smack.util.StringUtils;

public class MCode extends IQ {
	
	private String mcode;
	
	public MCode(){
		this.setType(Type.SET);
	}
	
	@Override
	public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        // With no code set, this gives a self-closing x element with no children instead of an
        // empty mcode element.
        if(mcode == null){
        	buf.append("<x xmlns=\"").append("solnora:iq:mcode").append("\"/>");
        }else{
        	buf.append("<x xmlns=\"").append("solnora:iq:mcode").append("\">");
        	
		    buf.append("<mcode>").append(StringUtils.escapeForXML(mcode)).append("</mcode>");
		    
		    buf.append("</x>");
        }
		return buf.toString();
	}

	public String getMcode() {
		return mcode;
	}

	public void setMcode(String mcode) {
		this.mcode = mcode;
	}

}
