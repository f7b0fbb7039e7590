/*
 * Holds a phone number and builds the child XML of an IQ query in the
 * "solnora:iq:search:existence" namespace, writing the XML-escaped phone or an empty phone
 * element. The jid field is only stored and read back; it never appears in the XML.
 */
package com.welvelix.com.solnora.packet;

import com.welvelix.org.jivesoftware.smack.packet.IQ;
import com.welvelix.org.jivesoftware.smack.util.StringUtils;

public class CheckExist extends IQ
{
	/**
	 * Same namespace string as CheckExistence's ns, so both classes build identical query bodies
	 * for the same phone.
	 */
	private final String namespace = "solnora:iq:search:existence";
	private String phone;
	private String jid;

	public String getJid()
	{
		return jid;
	}

	public String getPhone()
	{
		return phone;
	}
	
	
	@Override
	public String getChildElementXML()
	{
		StringBuilder localStringBuilder = new StringBuilder();
		localStringBuilder.append("<query xmlns=\"").append(namespace).append("\">");

		if (phone != null)
		{
			localStringBuilder.append("<phone>").append(StringUtils.escapeForXML(phone)).append("</phone>");
		}
		else
		{
			localStringBuilder.append("<phone/>");
		}
		
		localStringBuilder.append("</query>");
		return localStringBuilder.toString();
	}

	public void setJid(String paramString)
	{
		this.jid = paramString;
	}

	public void setPhone(String phone)
	{
		this.phone = phone;
	}

}
