/*
 * Builds the child element for setting a group name: an "x" element in "solnora:iq:groupchat"
 * holding the escaped roomname. The constructor sets no IQ type.
 */
package com.welvelix.com.solnora.packet;

import com.welvelix.org.jivesoftware.smack.packet.IQ;
import com.welvelix.org.jivesoftware.smack.util.StringUtils;

public class GroupNameSet extends IQ  {

	private String roomName;
	
	public GroupNameSet() {
		
	}
	
	public void setRoomName(String name) {
		this.roomName=name;
		
	}

	@Override
	public String getChildElementXML() {
		 StringBuilder localStringBuilder = new StringBuilder();
	        localStringBuilder.append("<x xmlns=\"").append("solnora:iq:groupchat").append("\">\n");
		        // Both null and "" skip roomname, leaving an empty x element.
		        if ((this.roomName != null)&&(!"".equals(roomName))){
				localStringBuilder.append("<roomname>");
				localStringBuilder.append(StringUtils.escapeForXML(this.roomName));
				localStringBuilder.append("</roomname>");
		        }
	        	localStringBuilder.append("</x>\n");

	        	return localStringBuilder.toString();
	}

}
