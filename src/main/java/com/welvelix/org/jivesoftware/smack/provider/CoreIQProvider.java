/*
 * Turns the child element of an incoming IQ into a packet object chosen by the child's namespace.
 * Roster children go to parseRoster, which reads the attributes of each item element. Every other
 * namespace shares one generic pass that collects attributes and the text of simple child elements
 * into maps; a namespace switch then copies the fields each packet needs. Both passes stop on the
 * child's end tag, as IQProvider requires. A namespace not listed gives null, which the stanza
 * parser treats as if no provider had answered.
 */
package com.welvelix.org.jivesoftware.smack.provider;

import com.welvelix.com.solnora.packet.DeviceToken;
import com.welvelix.org.jivesoftware.smack.packet.Bind;
import com.welvelix.org.jivesoftware.smack.packet.ContactList;
import com.welvelix.org.jivesoftware.smack.packet.IQ;
import com.welvelix.org.jivesoftware.smack.packet.PubInfo;
import com.welvelix.org.jivesoftware.smack.packet.Resume;
import com.welvelix.org.jivesoftware.smack.packet.RosterPacket;
import com.welvelix.org.jivesoftware.smack.packet.Secret;
import com.welvelix.org.jivesoftware.smack.packet.Session;
import com.welvelix.org.jivesoftware.smack.packet.Sid;
import com.welvelix.org.jivesoftware.smack.packet.Verify;
import com.welvelix.org.jivesoftware.smack.packet.VerifyCode;
import com.welvelix.org.jivesoftware.smack.packet.XmppPing;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * Parses the stream's own IQs (roster, bind, session, ping) and the login and settings IQs of
 * this server, whose children are flat text elements, into their packet classes.
 */
public class CoreIQProvider implements IQProvider {

	public static final String ROSTER = "jabber:iq:roster";
	public static final String BIND = "urn:ietf:params:xml:ns:xmpp-bind";
	public static final String SESSION = "urn:ietf:params:xml:ns:xmpp-session";
	public static final String PING = "urn:xmpp:ping";

	public IQ parseIQ(XmlPullParser parser) throws Exception {
		String namespace = parser.getNamespace();
		if (ROSTER.equals(namespace)) {
			return parseRoster(parser);
		}
		// Attributes of the IQ child itself and, below, of every descendant go into one map, so a
		// later attribute with the same name replaces an earlier one.
		Map attributes = new HashMap();
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
		}
		// Child element texts by name; text directly inside the element is kept under "".
		Map values = new HashMap();
		// The child's own depth. Its end tag at this depth ends the loop, and text events directly
		// inside the child report this same depth.
		int depth = parser.getDepth();
		StringBuilder ownText = new StringBuilder();
		while (true) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				String name = parser.getName();
				for (int i = 0; i < parser.getAttributeCount(); i++) {
					attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
				}
				// An empty child such as <jid/> stores no value, so a lookup for it returns null
				// rather than an empty string.
				if (parser.isEmptyElementTag()) {
					continue;
				}
				// nextText leaves the parser on this child's end tag, one level deeper than depth,
				// so the loop keeps going; if a child name repeats, the last text is kept.
				values.put(name, parser.nextText());
			} else if (eventType == XmlPullParser.TEXT && parser.getDepth() == depth) {
				ownText.append(parser.getText());
			} else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == depth) {
				break;
			} else if (eventType == XmlPullParser.END_DOCUMENT) {
				break;
			}
		}
		// Only Sid reads this text. Trimming drops the whitespace around nested elements, and text
		// that is all whitespace gives Sid a null.
		String text = ownText.toString().trim();

		if (BIND.equals(namespace)) {
			Bind bind = new Bind();
			bind.setJid((String) values.get("jid"));
			return bind;
		} else if (SESSION.equals(namespace)) {
			Session session = new Session();
			String sessionId = (String) values.get("sessionid");
			// A sessionid child takes priority; otherwise an id attribute from the child or any
			// descendant is used, which may still be null.
			session.setSessionId(sessionId != null ? sessionId : (String) attributes.get("id"));
			return session;
		} else if (PING.equals(namespace)) {
			return new XmppPing();
		} else if ("solnora:iq:sid".equals(namespace)) {
			Sid sid = new Sid();
			sid.setSid(text.length() > 0 ? text : null);
			return sid;
		} else if ("solnora:iq:secret".equals(namespace)) {
			Secret secret = new Secret();
			// The request writes this child as "serect1"; both spellings are read.
			String value = (String) values.get("secret1");
			secret.setSecret(value != null ? value : (String) values.get("serect1"));
			secret.setSyssid((String) values.get("syssid"));
			return secret;
		} else if ("solnora:iq:verify".equals(namespace)) {
			Verify verify = new Verify();
			verify.setSid((String) values.get("sid"));
			verify.setMobile((String) values.get("mobile"));
			verify.setVerifycode((String) values.get("verifycode"));
			return verify;
		} else if ("solnora:iq:verifycode".equals(namespace)) {
			VerifyCode verifyCode = new VerifyCode();
			verifyCode.setMobile((String) values.get("mobile"));
			verifyCode.setDevice((String) values.get("device"));
			return verifyCode;
		} else if ("solnora:iq:pubinfo".equals(namespace)) {
			PubInfo pubInfo = new PubInfo();
			// These values come from attributes, not child text, and are kept as the raw strings,
			// null when absent.
			pubInfo.setIsmobilepub((String) attributes.get("ismobilepub"));
			pubInfo.setIsemailpub((String) attributes.get("isemailpub"));
			pubInfo.setIssearchable((String) attributes.get("issearchable"));
			return pubInfo;
		} else if ("solnora:iq:resume".equals(namespace)) {
			Resume resume = new Resume();
			resume.setSessionId((String) values.get("sessionid"));
			resume.setSequnce((String) values.get("sequnce"));
			return resume;
		} else if ("solnora:iq:push".equals(namespace)) {
			DeviceToken token = new DeviceToken();
			token.setDevicetoken((String) values.get("devicetoken"));
			token.setAppId((String) values.get("appid"));
			return token;
		} else if (ContactList.NAMESPACE.equals(namespace)) {
			return new ContactList();
		}
		// Null makes PacketParserUtils.parseIQ fall back to a plain IQ with no child XML.
		return null;
	}

	private RosterPacket parseRoster(XmlPullParser parser) throws Exception {
		RosterPacket roster = new RosterPacket();
		roster.setVersion(parser.getAttributeValue("", "ver"));
		int depth = parser.getDepth();
		while (true) {
			int eventType = parser.next();
			// Only item start tags count, at any depth; other nested elements and text are passed
			// over, and missing attributes are handed on as null.
			if (eventType == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
				RosterPacket.Item item = new RosterPacket.Item(parser.getAttributeValue("", "jid"),
						parser.getAttributeValue("", "name"));
				item.setItemType(RosterPacket.ItemType.fromString(parser.getAttributeValue("", "subscription")));
				item.setItemStatus(RosterPacket.ItemStatus.fromString(parser.getAttributeValue("", "ask")));
				item.setPy(parser.getAttributeValue("", "py"));
				item.setApy(parser.getAttributeValue("", "apy"));
				roster.addRosterItem(item);
			} else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == depth) {
				break;
			} else if (eventType == XmlPullParser.END_DOCUMENT) {
				break;
			}
		}
		return roster;
	}
}
