/*
 * Turns a vCard element into a VCard by walking its direct children. TEL goes to parseTel; EMAIL,
 * ADR, ORG and PHOTO go to parseStructured; any other child becomes a field named after its tag
 * and holding its text. Each helper starts on a child's start tag and returns on that child's end
 * tag, which keeps parseVCard's depth test valid. readText gathers an element's text, and parsing
 * ends on the vCard's own end tag.
 */
package com.welvelix.org.jivesoftware.smackx.provider;

import com.welvelix.org.jivesoftware.smack.packet.IQ;
import com.welvelix.org.jivesoftware.smack.provider.IQProvider;
import com.welvelix.org.jivesoftware.smack.util.Base64;
import com.welvelix.org.jivesoftware.smackx.packet.VCard;

import org.xmlpull.v1.XmlPullParser;

/**
 * Parses a vCard element (vcard-temp) into a VCard: simple elements become fields; TEL, EMAIL,
 * ADR, ORG and PHOTO fill their own members.
 */
public class VCardProvider implements IQProvider {

	public IQ parseIQ(XmlPullParser parser) throws Exception {
		// The same parsing serves both as an IQ provider and, through the static method, for cards
		// nested in a message extension.
		return parseVCard(parser);
	}

	public static VCard parseVCard(XmlPullParser parser) throws Exception {
		VCard vCard = new VCard();
		int depth = parser.getDepth();
		while (true) {
			int eventType = parser.next();
			// Only direct children are dispatched; deeper tags are consumed by the helpers.
			if (eventType == XmlPullParser.START_TAG && parser.getDepth() == depth + 1) {
				String name = parser.getName();
				if ("TEL".equals(name)) {
					parseTel(parser, vCard);
				} else if ("EMAIL".equals(name) || "ADR".equals(name) || "ORG".equals(name)
						|| "PHOTO".equals(name)) {
					parseStructured(parser, vCard, name);
				} else if (parser.isEmptyElementTag()) {
					vCard.setField(name, "");
				} else {
					// readText leaves the parser on this child's end tag, so the next event
					// belongs to a sibling.
					vCard.setField(name, readText(parser));
				}
			} else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == depth) {
				break;
			} else if (eventType == XmlPullParser.END_DOCUMENT) {
				break;
			}
		}
		return vCard;
	}

	private static void parseTel(XmlPullParser parser, VCard vCard) throws Exception {
		int depth = parser.getDepth();
		// For <TEL><HOME/><CELL/><NUMBER>n</NUMBER></TEL>, HOME sets home, CELL becomes type and
		// NUMBER is read, giving setPhoneHome("CELL", "n"). Without HOME or without any other tag
		// nothing is stored, and with several type tags the last one wins.
		boolean home = false;
		String type = null;
		String number = null;
		while (true) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if ("NUMBER".equals(name)) {
					number = readText(parser);
				} else if ("HOME".equals(name)) {
					home = true;
				} else {
					type = name;
				}
			} else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == depth) {
				break;
			} else if (eventType == XmlPullParser.END_DOCUMENT) {
				break;
			}
		}
		if (home && type != null) {
			vCard.setPhoneHome(type, number);
		}
	}

	private static void parseStructured(XmlPullParser parser, VCard vCard, String element) throws Exception {
		int depth = parser.getDepth();
		// work only affects children read after WORK is seen, so
		// <EMAIL><USERID>a</USERID><WORK/></EMAIL> still stores a as the home email.
		boolean work = false;
		while (true) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if ("WORK".equals(name)) {
					work = true;
				} else if (parser.isEmptyElementTag()) {
					// Empty marker tags such as HOME carry no value and are passed over.
					continue;
				} else {
					String text = readText(parser);
					if ("EMAIL".equals(element) && "USERID".equals(name)) {
						if (!work) {
							vCard.setEmailHome(text);
						}
					} else if ("ADR".equals(element)) {
						if (!work) {
							// Every non-empty ADR child is stored under its own tag name.
							vCard.setAddressFieldHome(name, text);
						}
					} else if ("ORG".equals(element) && "ORGNAME".equals(name)) {
						// ORG and PHOTO values are stored whether or not WORK was seen.
						vCard.setOrganization(text);
					} else if ("PHOTO".equals(element) && "EXTVAL".equals(name)) {
						vCard.setPhoto(text);
					} else if ("PHOTO".equals(element) && "BINVAL".equals(name)) {
						// BINVAL text is Base64-decoded into avatar bytes, while EXTVAL text is
						// kept as it is.
						vCard.setAvatar(Base64.decode(text));
					}
				}
			} else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == depth) {
				break;
			} else if (eventType == XmlPullParser.END_DOCUMENT) {
				break;
			}
		}
	}

	private static String readText(XmlPullParser parser) throws Exception {
		StringBuilder text = new StringBuilder();
		// Appends every TEXT event, including text inside nested elements, until this element's
		// end tag; an element with no text gives "".
		int depth = parser.getDepth();
		while (true) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.TEXT) {
				text.append(parser.getText());
			} else if ((eventType == XmlPullParser.END_TAG && parser.getDepth() == depth)
					|| eventType == XmlPullParser.END_DOCUMENT) {
				break;
			}
		}
		return text.toString();
	}
}
