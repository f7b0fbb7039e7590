/*
 * Reads a check-exist reply by copying the jid and phone text from anywhere inside the query into
 * a CheckExist, and stops at the closing query tag.
 */
package com.welvelix.com.solnora.provider;

import com.welvelix.com.solnora.packet.CheckExist;
import com.welvelix.org.jivesoftware.smack.packet.IQ;
import com.welvelix.org.jivesoftware.smack.provider.IQProvider;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CheckExistProvider implements IQProvider {

	public CheckExistProvider() {
		super();
	}

	@Override
	public IQ parseIQ(XmlPullParser parser) throws IOException,
	XmlPullParserException {
		
		CheckExist iqPacket = new CheckExist();
		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				if ("jid".equals(parser.getName())) {
					String jid = parser.nextText();
					// Empty or whitespace-only text is skipped, so the field keeps its default.
					// Other text is stored untrimmed, so " 123 " stays " 123 ".
					if(jid != null && !"".equals(jid.trim()))
						iqPacket.setJid(jid);
					// nextText has already moved the parser to the closing tag, so the loop goes
					// straight on to the next event.
					continue ;
				}
				if ("phone".equals(parser.getName())) {
					String phone = parser.nextText();
					if(phone != null && !"".equals(phone.trim()))
						iqPacket.setPhone(phone);
					continue ;
				}
			}
			else if (eventType == XmlPullParser.END_TAG
					&& "query".equals(parser.getName())) {
				done = true;
			}
		}
		return iqPacket ;
	}
}
