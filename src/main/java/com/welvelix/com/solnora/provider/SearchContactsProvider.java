/*
 * Builds a SearchContacts result in which each item element becomes a ContactInfo filled from its
 * jid, phone, nickname and email children. Parsing stops at the closing items tag.
 */
package com.welvelix.com.solnora.provider;

import com.welvelix.com.solnora.packet.ContactInfo;
import com.welvelix.com.solnora.packet.SearchContacts;
import com.welvelix.org.jivesoftware.smack.packet.IQ;
import com.welvelix.org.jivesoftware.smack.provider.IQProvider;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SearchContactsProvider implements IQProvider {

	public SearchContactsProvider() {
		super();
	}

	@Override
	public IQ parseIQ(XmlPullParser parser) throws IOException,
			XmlPullParserException {

		SearchContacts iqPacket = new SearchContacts();

		ContactInfo currentContactInfo = null ;
		boolean done = false;
		while (!done) {
			
			parser.next(); 
			
			// getName is null for text events, so tag is only compared after the event type has
			// shown it is a tag.
			String tag = parser.getName() ;
			// The values 2 and 3 are XmlPullParser's START_TAG and END_TAG.
			if (2 == parser.getEventType()) {// start
				if(tag.equals("item")){
					// The contact is added to the result at its start tag, so fields read
					// afterwards fill the same object already in the list.
					currentContactInfo = new ContactInfo();
					iqPacket.addOneContact(currentContactInfo);
				}
				// Fields before the first item are dropped because no contact exists yet. A field
				// after an item closes still goes to the last contact.
				if (tag.equals("jid") && (currentContactInfo != null)){
					currentContactInfo.setJid(parser.nextText());
				}
				if (tag.equals("phone") && (currentContactInfo != null)){
					currentContactInfo.setPhone(parser.nextText());
				}
				if (tag.equals("nickname") && (currentContactInfo != null)){
					currentContactInfo.setnickName(parser.nextText());
				}
				if (tag.equals("email") && (currentContactInfo != null)){
					currentContactInfo.setEmail(parser.nextText());
				}
				//为联系人添加属性
			} else if (3 == parser.getEventType() && tag.equals("items")) {
				done = true;
			}
		}

		return iqPacket;
	}

}
