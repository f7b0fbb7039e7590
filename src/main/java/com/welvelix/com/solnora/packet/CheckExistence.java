/*
 * Asks the server whether a phone number belongs to a registered user and reports the answer to an
 * Android Handler. Built with a Handler, it wires its reply listener, and checkUserExistence then
 * goes through InterflowIQ.request with IQ_MESSAGE_CHECK_EXIST. When a reply with the same packet
 * ID arrives, handlePacket copies that reply's solnoraUser flag and jid into this object. The
 * listener then posts a message whose Bundle comes from getExtraData. The request body carries
 * only the phone set by setPhoneNum.
 */
package com.welvelix.com.solnora.packet;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.huawei.hotalk.util.MsgFormulaHelper;
import com.welvelix.org.jivesoftware.smack.packet.Packet;
import com.welvelix.org.jivesoftware.smack.util.StringUtils;

public class CheckExistence extends InterflowIQ
{
	private static final String ns = "solnora:iq:search:existence";
	
	private boolean  solnoraUser= false;
	private String phone = null;
	private String jid = null; // JID，即账号

	public CheckExistence(Handler handler)
	{
		this.handler = handler;
		this.packetClass = CheckExistence.class; 
		initListeners();
	}
	
	/**
	 * Leaves handler, packetClass and the listeners unset, so no reply listener exists for this
	 * instance.
	 */
	public CheckExistence()
	{
		super();
	}
	
	public void checkUserExistence()
	{
		request(IQ_MESSAGE_CHECK_EXIST);
	}
	
	@Override
	protected final void handlePacket(Packet packet) 
	{	
		// Copies before removing the listener, so the fields are already filled when the base
		// listener then calls getExtraData.
		copyFieldsFrom(packet);
		removePacketListener();
	}
	
	@Override
	public void copyFieldsFrom(Packet packet) 
	{
		// Any other packet type is ignored and leaves the current fields unchanged.
		if( packet instanceof CheckExistence ) {
			CheckExistence checkExistence = (CheckExistence)packet;
			solnoraUser = checkExistence.isSolnoraUser();
			jid = checkExistence.getJid();
		}
	}
	
	@Override
	public String getChildElementXML()
	{
		StringBuilder localStringBuilder = new StringBuilder();
		localStringBuilder.append("<query xmlns=\"").append(ns).append("\">");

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
	
	@Override
	public Bundle getExtraData(Packet packet) {
		Bundle data = new Bundle();
		data.putBoolean(MsgFormulaHelper.defaultTag, solnoraUser);
		
		// Only a registered user with an "@" in the jid gets a "solnora_id", which is the text
		// before the first "@": "123@host" gives "123".
		if( solnoraUser && jid.contains("@") ) {
			String solnoraId = jid.split("@")[0];
			data.putString("solnora_id", solnoraId);
		}
		
		// The reply's packet ID goes with the result, under the same key that
		// getServerErrorExtraData uses for this request's own ID.
		data.putString(MsgFormulaHelper.placeholder, packet.getPacketID());
		
		return data;
	}
	
	public String getJid()
	{
		return jid;
	}
	
	@Override
	public Bundle getServerErrorExtraData()
	{
		Bundle data = new Bundle();
		data.putString(MsgFormulaHelper.placeholder, this.getPacketID());
		return data;
	}
	
	public boolean isSolnoraUser()
	{
		return solnoraUser;
	}

	public void sendMessage(final Packet packet) {
		// Posts the existence flag as a boxed Boolean in obj rather than in the Bundle, with only
		// the packet ID in the data.
		Message message = handler.obtainMessage(IQ_MESSAGE_CHECK_EXIST);
		
		message.obj = solnoraUser;
		
		Bundle data = new Bundle();
		data.putString(MsgFormulaHelper.placeholder, packet.getPacketID());
		message.setData(data);
		
		handler.sendMessage(message);
	}
	
	public void setSolnoraUser(boolean solnoraUser) {
		this.solnoraUser = solnoraUser;
	}
	
	public void setJid(String jid)
	{
		this.jid = jid;
	}

	public void setPhoneNum(String num)
	{
		this.phone = num;
	}

};
