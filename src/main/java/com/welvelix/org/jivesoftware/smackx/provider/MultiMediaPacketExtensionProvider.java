/*
 * Parses a data element into a MultiMediaPacketExtension whose single list mixes two entry kinds.
 * An Item is built for each item element from its leading bob child's cid, type and optional jid.
 * An Info is built for each info element, carrying its remark and time texts. Entries are appended
 * when their end tags arrive, so the list follows document order.
 */
package com.welvelix.org.jivesoftware.smackx.provider;

import com.welvelix.org.jivesoftware.smack.packet.PacketExtension;
import com.welvelix.org.jivesoftware.smack.provider.PacketExtensionProvider;
import com.welvelix.org.jivesoftware.smackx.packet.MultiMediaPacketExtension;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MultiMediaPacketExtensionProvider implements PacketExtensionProvider {
	private Map nodeParsers = new HashMap();

	public MultiMediaPacketExtensionProvider() {
		super();
	}

	@Override
	public PacketExtension parseExtension(XmlPullParser parser)
			throws IOException, XmlPullParserException {
		boolean done = false;
		MultiMediaPacketExtension multimedia = new MultiMediaPacketExtension(
				"data", "solnora-multimedia");
		MultiMediaPacketExtension.Info info = null;
		String cid = null;
		String type = null;
		MultiMediaPacketExtension.Item multimediaitem = null;
		String remark = null;
		String time = null;
		String jid = null;
		while (!done) {
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				if (parser.getName().equals("data")) {
				}
			}

			int eventType = parser.next();

			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("item")) {
					// Whitespace text after <item> is skipped; the check below uses the event reached
					do {
						eventType = parser.next();
					} while (eventType == XmlPullParser.TEXT && parser.isWhitespace());
					// A bob element is picked up only when it is the next event after <item>, ignoring whitespace.
					if (eventType == XmlPullParser.START_TAG
							&& parser.getName().equals("bob")) {
						// The bob attributes are read while the parser is on the bob start tag
						// found by the skip loop above.
						cid = parser.getAttributeValue("", "cid");
						type = parser.getAttributeValue("", "type");
						jid = parser.getAttributeValue("", "jid");
						multimediaitem = new MultiMediaPacketExtension.Item(
								cid, type);
						// jid is optional and is only set when the attribute is present.
						if (jid != null)
							multimediaitem.setJid(jid);
					}
				} else if (parser.getName().equals("info")) {
					// A fresh Info is started for each info element. The remark and time checks
					// below test only that some Info exists, not that one is currently open.
					info = new MultiMediaPacketExtension.Info();
				} else if (parser.getName().equals("remark")) {
					remark = parser.nextText();
					// Empty text is skipped, so the Info keeps its initial remark. For example, an
					// empty remark element leaves that field unset.
					if (info != null && !"".equals(remark)) {
						info.setRemark(remark);
					}
				} else if (parser.getName().equals("time")) {
					time = parser.nextText();
					if (info != null && !"".equals(time)) {
						info.setTime(time);
					}
				}
			}
			// This is a plain if rather than else-if, so an end tag reached by the skip loop, such
			// as the end of an empty item element, is still handled in the same pass.
			if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("info")) {

					multimedia.addMultiMediaItems(info);
				}
				if (parser.getName().equals("item")) {

					// multimediaitem is not reset for each item, so an item without a leading bob
					// appends whatever the variable last held.
					multimedia.addMultiMediaItems(multimediaitem);
				}
				// The data end tag finishes parsing.
				if (parser.getName().equals("data")) {
					done = true;
				}
			}
		}
		return multimedia;
	}

	public void registerPEPParserExtension(String node,
			PacketExtensionProvider provider) {
		nodeParsers.put(node, provider);
	}
}
