/*
 * Parses a batch probe reply: a comma-separated list of online IDs, plus one map entry for each
 * user element. It reads until the closing probe tag.
 */
package com.welvelix.com.solnora.provider;

import android.text.TextUtils;

import com.welvelix.com.solnora.packet.ProbeBatchPresenceDate;
import com.welvelix.org.jivesoftware.smack.packet.IQ;
import com.welvelix.org.jivesoftware.smack.provider.IQProvider;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ProbeBatchPresenceDateProvider implements IQProvider{

	@Override
	public IQ parseIQ(XmlPullParser parser) throws IOException, XmlPullParserException {
		ProbeBatchPresenceDate packet = new ProbeBatchPresenceDate();
		boolean done = false;
		while(!done){
			int eventType = parser.next();
			if(eventType == XmlPullParser.START_TAG){
				if("online".equals(parser.getName())){
					String id = parser.nextText();
					// Empty online text leaves the array unset, while "a,b" becomes ["a","b"].
					if(!TextUtils.isEmpty(id)){
						String[] ids = id.split(",");
						packet.setOnlineSolnoraIdArray(ids);
					}
				}else if("user".equals(parser.getName())){
					// Attributes are taken by position, so the first becomes the key and the
					// second the value, whatever their names.
					packet.getSolnoraIdDateMap().put(parser.getAttributeValue(0), parser.getAttributeValue(1));
				}
			}else if(eventType == XmlPullParser.END_TAG && "probe".equals(parser.getName())){
				done = true;
			}
		}
		
		return packet ;
	}

	
	
}
