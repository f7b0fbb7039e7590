/*
 * Collects the result of a batch group exit per room. The id and result attributes of each room
 * element are put into the packet's roomMap until the closing query tag.
 */
package com.welvelix.com.solnora.provider;

import com.welvelix.com.solnora.packet.GroupExitBatch;
import com.welvelix.org.jivesoftware.smack.packet.IQ;
import com.welvelix.org.jivesoftware.smack.provider.IQProvider;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GroupExitBatchProvider implements IQProvider{

	@Override
	public IQ parseIQ(XmlPullParser parser) throws IOException, XmlPullParserException {
		GroupExitBatch packet = new GroupExitBatch();
		boolean done = false;
		while(!done){
			int eventType = parser.next();
			if(eventType == XmlPullParser.START_TAG){
				if("room".equals(parser.getName())){
					// Attributes are read with no namespace, and a missing one comes back as null
					// and is stored that way. Any text inside room is not read.
					String id = parser.getAttributeValue("", "id");
					String result = parser.getAttributeValue("", "result");
					packet.roomMap.put(id, result);
					
					
				}
			}else if(eventType == XmlPullParser.END_TAG && "query".equals(parser.getName())){
				done = true;
			}
		}
		return packet;
	}

}
