/*
 * Builds a contact search IQ in "solnora:iq:search:contacts" with a numeric search type and an
 * encoded search value, and collects ContactInfo results. Built with a Handler, it wires the
 * InterflowIQ reply listener. When the reply with this packet ID arrives, copyFieldsFrom appends
 * the reply's contacts to this object's list. Search checks the connection itself rather than
 * going through request.
 */
package com.welvelix.com.solnora.packet;

import android.os.Handler;

import com.huawei.hotalk.util.StringUtil;
import com.welvelix.org.jivesoftware.smack.packet.Packet;

import java.util.ArrayList;

public class SearchContacts extends InterflowIQ
{
	private static final String ns = "solnora:iq:search:contacts";
	
	private String searchValue = null;
	private SearchType searchType = SearchType.DarkSearchViaPhone;
	private ArrayList contactList = null;
	/**
	 * 0 means "not yet derived"; getChildElementXML fills it from searchType, and setIsearchType
	 * overrides that mapping.
	 */
	private int isearchType = 0;
	
	public void addOneContact(ContactInfo contactInfo)
	{
		if (contactInfo != null)
		{
			contactList.add(contactInfo);
		}
	}
	
	@Override
	protected void copyFieldsFrom(Packet packet){
		// The packet must be a SearchContacts or null, or the cast throws. Contacts are appended,
		// so each call adds to the existing list and duplicates are kept.
		SearchContacts searchContacts = (SearchContacts)packet;
		if( searchContacts != null ) {
			for( ContactInfo contact: (ArrayList<ContactInfo>) searchContacts.getContacts() ) {
				contactList.add(contact);
			}
		}
	}
	
	@Override
	public String getChildElementXML()
	{
		StringBuilder localStringBuilder = new StringBuilder();
		localStringBuilder.append("<query xmlns=\"").append(ns).append("\">");

		// The mapping runs once and is stored: Exact gives 1, the default Dark gives 2 and Email
		// gives 3, while SearchTypeBegin or SearchTypeEnd leave 0.
		if(isearchType == 0){
			if (searchType.compareTo(SearchType.ExactSearchViaPhone) == 0)
			{
				isearchType = 1;
			}
			else if (searchType.compareTo(SearchType.DarkSearchViaPhone) == 0)
			{
				isearchType = 2;
			}
			else if (searchType.compareTo(SearchType.SearchViaEmail) == 0)
			{
				isearchType = 3;
			}
		}

		localStringBuilder.append("<type >").append(isearchType).append("</type >");

		if (searchValue != null)
		{
			localStringBuilder.append("<value>").append(StringUtil.encodeValue(searchValue)).append("</value>");
		}
		else
		{
			localStringBuilder.append("<value/>");
		}
		localStringBuilder.append("</query>");
		return localStringBuilder.toString();
	}

	public ArrayList getContacts()
	{
		return contactList;
	}
	
	public SearchContacts()
	{
		super();
		contactList = new ArrayList();
	}
	
	public SearchContacts(Handler handler)
	{
		this.handler = handler;
		this.packetClass = SearchContacts.class; 
		initListeners();
		contactList = new ArrayList();
	}

	/**
	 * Unlike request, this leaves requestCode unchanged and, when the connection is not ready,
	 * sends message 12345 with no data.
	 */
	public void Search()
	{
		if (!isConnectionOk())
		{
			if (handler != null)
			{
				handler.sendEmptyMessage(12345);
			}
		}
		else
		{
			sendRequest(this);
		}
	}
	
	public void setIsearchType(int value){
		this.isearchType = value;
	}

	public void setSearchType(SearchType type)
	{
		this.searchType = type;
	}
	
	public void setSearchValue(String value)
	{
		this.searchValue = value;
	}

	public enum SearchType
	{
		 SearchTypeBegin,
		 ExactSearchViaPhone,
		 DarkSearchViaPhone,
		 SearchViaEmail,
		 SearchTypeEnd;
	}
}
