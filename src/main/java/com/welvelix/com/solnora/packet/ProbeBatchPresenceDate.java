/*
 * Builds a presence probe IQ listing the IDs in solnoraIdList as one comma-joined users element
 * under the fixed domain "im.example". The online ID array and the ID-to-date map are not written
 * to XML. They are only held for callers, and the map is filled through the reference its getter
 * returns. The constructor sets no IQ type.
 */
package com.welvelix.com.solnora.packet;

import com.welvelix.org.jivesoftware.smack.packet.IQ;
import com.welvelix.org.jivesoftware.smack.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class ProbeBatchPresenceDate extends IQ {

	private ArrayList solnoraIdList;
	private String[] onlineSolnoraIdArray;
	private HashMap solnoraIdDateMap = new HashMap();

	public String getChildElementXML() {
		StringBuilder localStringBuilder = new StringBuilder();
		localStringBuilder.append("<probe xmlns=\"").append("solnora:iq:probe")
				.append("\">\n");

		if ((this.solnoraIdList != null) && (this.solnoraIdList.size() > 0)) {
			localStringBuilder.append("<users domain=\"").append("im.example").append("\">");

			for (int i = 0; i < this.solnoraIdList.size(); i++) {
				localStringBuilder.append(StringUtils.escapeForXML((String) this.solnoraIdList.get(i)));

				// ["u1","u2"] yields users content "u1,u2" with no trailing comma; a null or empty
				// list omits the users element.
				if (i != -1 + this.solnoraIdList.size()) {
					localStringBuilder.append(",");
				}
			}

			localStringBuilder.append("</users>");
		}

		localStringBuilder.append("</probe>\n");

		return localStringBuilder.toString();
	}

	public HashMap getSolnoraIdDateMap() {
		return solnoraIdDateMap;
	}

	public ArrayList getSolnoraIdList() {
		return solnoraIdList;
	}

	public String[] getOnlineSolnoraIdArray() {
		return onlineSolnoraIdArray;
	}

	public void setSolnoraIdList(ArrayList solnoraIdList) {
		this.solnoraIdList = solnoraIdList;
	}

	public void setOnlineSolnoraIdArray(String[] onlineSolnoraIdArray) {
		this.onlineSolnoraIdArray = onlineSolnoraIdArray;
	}

}
