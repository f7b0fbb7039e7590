/*
 * Builds a SET IQ whose muc#room query lists several rooms in one room element, joined by commas.
 */
package com.welvelix.com.solnora.packet;

import com.welvelix.org.jivesoftware.smack.packet.IQ;
import com.welvelix.org.jivesoftware.smack.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GroupExitBatch extends IQ {

	private ArrayList roomList;
	public Map roomMap = new HashMap();

	public GroupExitBatch() {
		this.setType(IQ.Type.SET);
	}

	public String getChildElementXML() {
		StringBuilder localStringBuilder = new StringBuilder();
		localStringBuilder.append("<query xmlns=\"")
				.append("http://jabber.org/protocol/muc#room").append("\">\n");

		// A null or empty list yields a bare query with no room element.
		if ((this.roomList != null) && (this.roomList.size() > 0)) {
			localStringBuilder.append("<room>");

			for (int i = 0; i < this.roomList.size(); i++) {
				localStringBuilder.append(StringUtils.escapeForXML((String) this.roomList.get(i)));
				// A comma goes after every room except the last: ["a","b","c"] gives room content
				// "a,b,c". Each entry must be a String or the cast throws.
				if (i != -1 + this.roomList.size()) {
					localStringBuilder.append(",");
				}
			}

			localStringBuilder.append("</room>");
		}

		localStringBuilder.append("</query>\n");

		return localStringBuilder.toString();
	}

	public ArrayList getRoomList() {
		return roomList;
	}
	
	public void setRoomList(ArrayList roomList) {
			this.roomList = roomList;
	}

	

}
