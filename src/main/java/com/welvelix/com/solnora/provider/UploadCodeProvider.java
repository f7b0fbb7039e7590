/*
 * Reads an upload-code reply into an UploadCode, keeping the text of its code element, until the
 * closing uploadcode tag.
 */
package com.welvelix.com.solnora.provider;

import com.welvelix.com.solnora.packet.UploadCode;
import com.welvelix.org.jivesoftware.smack.packet.IQ;
import com.welvelix.org.jivesoftware.smack.provider.IQProvider;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UploadCodeProvider implements IQProvider{

	public UploadCodeProvider() {
		super();
	}

	public IQ parseIQ(XmlPullParser parser) throws IOException, XmlPullParserException {
		// A new UploadCode gets GET type and the fixed recipient from its constructor, so the
		// parsed packet carries them too.
		UploadCode iqPacket = new UploadCode();
		boolean done = false;
		while(!done){
			int eventType = parser.next();
			if(eventType == XmlPullParser.START_TAG){
				// Only code is read and sharecount is never set. If code appears more than once,
				// the last one wins.
				if(parser.getName().equals("code")){
					iqPacket.setCode(parser.nextText());
				}
			}else if(eventType == XmlPullParser.END_TAG && parser.getName().equals("uploadcode")){
				done = true;
			}
		}
		return iqPacket;
	}

	
	
}
