/*
 * Plain holder for one contact found by a search: jid, phone, nickname and email, each null until
 * set, read through getters named without a "get" prefix.
 */
package com.welvelix.com.solnora.packet;

public class ContactInfo
{
	private String jid = null;
	private String phoneNum = null;
	private String nickName = null;
	private String email = null;

	public String email()
	{
		return email;
	}

	public String jid()
	{
		return jid;
	}

	public String nickName()
	{
		return nickName;
	}

	public String phone()
	{
		return phoneNum;
	}

	public void setEmail(String paramString)
	{
		this.email = paramString;
	}

	public void setJid(String paramString)
	{
		this.jid = paramString;
	}

	public void setPhone(String paramString)
	{
		this.phoneNum = paramString;
	}
	
	public void setnickName(String paramString)
	{
		this.nickName = paramString;
	}

}
