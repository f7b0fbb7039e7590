/*
 * Walks one stanza with a pull parser and builds a Message, Presence, IQ, SASL failure or error
 * object from it. Each stanza parser remembers the stanza's depth, reads only its direct children,
 * and stops on the end tag at that depth or at END_DOCUMENT. parseMessage and parsePresence hand
 * unknown children to parsePacketExtension, and parseIQ hands its child to the registered
 * IQProvider. Both paths then advance the parser to the child's end tag in case the provider
 * stopped short. skip is the shared way past any element that is not read.
 */
package com.welvelix.org.jivesoftware.smack.util;

import com.welvelix.org.jivesoftware.smack.packet.DefaultPacketExtension;
import com.welvelix.org.jivesoftware.smack.packet.IQ;
import com.welvelix.org.jivesoftware.smack.packet.Message;
import com.welvelix.org.jivesoftware.smack.packet.Packet;
import com.welvelix.org.jivesoftware.smack.packet.PacketExtension;
import com.welvelix.org.jivesoftware.smack.packet.Presence;
import com.welvelix.org.jivesoftware.smack.packet.XMPPError;
import com.welvelix.org.jivesoftware.smack.provider.IQProvider;
import com.welvelix.org.jivesoftware.smack.provider.PacketExtensionProvider;
import com.welvelix.org.jivesoftware.smack.provider.ProviderManager;
import com.welvelix.org.jivesoftware.smack.sasl.SASLMechanism;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Turns stanzas into packets. The parser must be namespace aware and stand on the stanza's start
 * tag; it is left on the stanza's end tag. IQ children and extensions go to the providers of
 * ProviderManager by element and namespace; an IQ child no provider knows gives a plain IQ, an
 * unknown extension a DefaultPacketExtension.
 */
public class PacketParserUtils {

	public static Message parseMessage(XmlPullParser parser) throws Exception {
		Message message = new Message();
		// Stanza attributes must be read now, while the parser still stands on the message start
		// tag.
		readStanzaAttributes(parser, message);
		message.setType(Message.Type.fromString(parser.getAttributeValue("", "type")));
		int depth = parser.getDepth();
		while (true) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				String name = parser.getName();
				String namespace = parser.getNamespace();
				// A deeper start tag is met only if a handler stopped inside its element; it is
				// skipped whole, so the next event is judged at the right level.
				if (parser.getDepth() != depth + 1) {
					skip(parser);
				} else if ("body".equals(name)) {
					message.setBody(parser.nextText());
				} else if ("error".equals(name)) {
					message.setError(parseError(parser));
				} else if ("properties".equals(name) && Packet.PROPERTIES_NAMESPACE.equals(namespace)) {
					parseProperties(parser, message);
				} else if ("subject".equals(name) || "thread".equals(name)) {
					skip(parser);
				} else {
					message.addExtension(parsePacketExtension(name, namespace, parser));
				}
			} else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == depth) {
				break;
			} else if (eventType == XmlPullParser.END_DOCUMENT) {
				break;
			}
		}
		return message;
	}

	public static Presence parsePresence(XmlPullParser parser) throws Exception {
		// Type, stanza attributes and rts all come from the start tag, so they are read before the
		// first next().
		Presence presence = new Presence(Presence.Type.fromString(parser.getAttributeValue("", "type")));
		readStanzaAttributes(parser, presence);
		presence.setRts(parser.getAttributeValue("", "rts"));
		int depth = parser.getDepth();
		while (true) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if (parser.getDepth() != depth + 1) {
					skip(parser);
				} else if ("priority".equals(name)) {
					try {
						// Trimming lets " 5 " parse as 5.
						presence.setPriority(Integer.parseInt(parser.nextText().trim()));
					} catch (NumberFormatException e) {
						// an unreadable priority is left unset
					}
				} else if ("error".equals(name)) {
					presence.setError(parseError(parser));
				} else if ("status".equals(name) || "show".equals(name)) {
					skip(parser);
				} else {
					presence.addExtension(parsePacketExtension(name, parser.getNamespace(), parser));
				}
			} else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == depth) {
				break;
			} else if (eventType == XmlPullParser.END_DOCUMENT) {
				break;
			}
		}
		return presence;
	}

	public static IQ parseIQ(XmlPullParser parser) throws Exception {
		// The IQ object doesn't exist until its child is parsed, so these attributes are held in
		// locals and applied at the end.
		String id = parser.getAttributeValue("", "id");
		String to = parser.getAttributeValue("", "to");
		String from = parser.getAttributeValue("", "from");
		IQ.Type type = IQ.Type.fromString(parser.getAttributeValue("", "type"));
		IQ iq = null;
		XMPPError error = null;
		int depth = parser.getDepth();
		while (true) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if (parser.getDepth() != depth + 1) {
					skip(parser);
				} else if ("error".equals(name)) {
					error = parseError(parser);
				} else {
					int childDepth = parser.getDepth();
					IQProvider provider = ProviderManager.getInstance().getIQProvider(name, parser.getNamespace());
					// Each non-error direct child that has a provider is parsed by it, but only
					// the first non-null result is kept; the error child is handled separately and
					// may come before or after it.
					IQ parsed = provider != null ? provider.parseIQ(parser) : null;
					if (iq == null) {
						iq = parsed;
					}
					// A provider that stopped early (or none at all) leaves the rest of the child.
					while (parser.getDepth() > childDepth
							|| (parser.getDepth() == childDepth && parser.getEventType() != XmlPullParser.END_TAG)) {
						if (parser.next() == XmlPullParser.END_DOCUMENT) {
							break;
						}
					}
				}
			} else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == depth) {
				break;
			} else if (eventType == XmlPullParser.END_DOCUMENT) {
				break;
			}
		}
		if (iq == null) {
			// With no provider result, the IQ is an anonymous subclass with no child XML that
			// still carries the id, type and error.
			iq = new IQ() {
				public String getChildElementXML() {
					return null;
				}
			};
		}
		// These setters run after the provider, so the stanza attributes override any the provider
		// set, and the error child is attached to whatever packet came back.
		iq.setPacketID(id);
		iq.setTo(to);
		iq.setFrom(from);
		iq.setType(type);
		iq.setError(error);
		return iq;
	}

	public static SASLMechanism.Failure parseSASLFailure(XmlPullParser parser) throws Exception {
		String condition = null;
		int depth = parser.getDepth();
		while (true) {
			int eventType = parser.next();
			// The condition is the name of a direct child other than text, so <not-authorized/>
			// gives "not-authorized"; with several such children the last one counts, and with
			// none it is null.
			if (eventType == XmlPullParser.START_TAG && parser.getDepth() == depth + 1
					&& !"text".equals(parser.getName())) {
				condition = parser.getName();
			} else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == depth) {
				break;
			} else if (eventType == XmlPullParser.END_DOCUMENT) {
				break;
			}
		}
		return new SASLMechanism.Failure(condition);
	}

	/**
	 * Parses &lt;error code type&gt;&lt;condition/&gt;&lt;text&gt;..&lt;/text&gt;&lt;/error&gt;.
	 */
	public static XMPPError parseError(XmlPullParser parser) throws Exception {
		// -1 stands for a missing or non-numeric code.
		int code = -1;
		String codeValue = parser.getAttributeValue("", "code");
		if (codeValue != null) {
			try {
				code = Integer.parseInt(codeValue);
			} catch (NumberFormatException e) {
				code = -1;
			}
		}
		XMPPError.Type type = XMPPError.Type.fromString(parser.getAttributeValue("", "type"));
		String condition = null;
		String message = null;
		int depth = parser.getDepth();
		while (true) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				// The message comes from a text element at any depth, but the condition is only a
				// direct child's name, so elements nested inside a condition are passed over.
				if ("text".equals(parser.getName())) {
					message = parser.nextText();
				} else if (parser.getDepth() == depth + 1) {
					condition = parser.getName();
				}
			} else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == depth) {
				break;
			} else if (eventType == XmlPullParser.END_DOCUMENT) {
				break;
			}
		}
		return new XMPPError(code, type, condition, message);
	}

	/**
	 * Parses an extension with its registered provider, or else as a DefaultPacketExtension of
	 * its simple child elements.
	 */
	public static PacketExtension parsePacketExtension(String elementName, String namespace, XmlPullParser parser)
			throws IOException, XmlPullParserException {
		PacketExtensionProvider provider = ProviderManager.getInstance().getExtensionProvider(elementName, namespace);
		if (provider != null) {
			int depth = parser.getDepth();
			PacketExtension extension;
			try {
				extension = provider.parseExtension(parser);
			} catch (IOException e) {
				throw e;
			} catch (XmlPullParserException e) {
				throw e;
			} catch (Exception e) {
				// Wrapping keeps the thrown types to the two declared parser exceptions and names
				// the element and namespace that failed.
				throw new XmlPullParserException("Can't parse " + elementName + " " + namespace, parser, e);
			}
			// The same catch-up as in parseIQ: the parser advances until it rests on the
			// extension's end tag, or the stream ends.
			while (parser.getDepth() > depth
					|| (parser.getDepth() == depth && parser.getEventType() != XmlPullParser.END_TAG)) {
				if (parser.next() == XmlPullParser.END_DOCUMENT) {
					break;
				}
			}
			return extension;
		}
		DefaultPacketExtension extension = new DefaultPacketExtension(elementName, namespace);
		int depth = parser.getDepth();
		while (true) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				String name = parser.getName();
				// An empty child is stored as "". A direct child with content gets all the text
				// inside it, nested elements included, so <a>x<b>y</b>z</a> gives "xyz".
				if (parser.isEmptyElementTag()) {
					extension.setValue(name, "");
				} else if (parser.getDepth() == depth + 1) {
					StringBuilder text = new StringBuilder();
					int childDepth = parser.getDepth();
					while (true) {
						int event = parser.next();
						if (event == XmlPullParser.TEXT) {
							text.append(parser.getText());
						} else if (event == XmlPullParser.END_TAG && parser.getDepth() == childDepth) {
							break;
						} else if (event == XmlPullParser.END_DOCUMENT) {
							break;
						}
					}
					extension.setValue(name, text.toString());
				}
			} else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == depth) {
				break;
			} else if (eventType == XmlPullParser.END_DOCUMENT) {
				break;
			}
		}
		return extension;
	}

	/**
	 * Reads name and value pairs. Each property end tag stores the pair as strings, without
	 * conversion, if a name was seen, then clears both so a value can't carry over into the next
	 * property.
	 */
	private static void parseProperties(XmlPullParser parser, Packet packet) throws Exception {
		String name = null;
		String value = null;
		int depth = parser.getDepth();
		while (true) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				if ("name".equals(parser.getName())) {
					name = parser.nextText();
				} else if ("value".equals(parser.getName())) {
					value = parser.nextText();
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if ("property".equals(parser.getName())) {
					if (name != null) {
						packet.setProperty(name, value);
					}
					name = null;
					value = null;
				} else if (parser.getDepth() == depth) {
					break;
				}
			} else if (eventType == XmlPullParser.END_DOCUMENT) {
				break;
			}
		}
	}

	private static void readStanzaAttributes(XmlPullParser parser, Packet packet) {
		// Missing attributes give null.
		packet.setPacketID(parser.getAttributeValue("", "id"));
		packet.setTo(parser.getAttributeValue("", "to"));
		packet.setFrom(parser.getAttributeValue("", "from"));
	}

	/**
	 * Moves past the element the parser stands on, to its end tag.
	 */
	public static void skip(XmlPullParser parser) throws Exception {
		// Called on a start tag, it returns on the end tag at the same depth; for an empty element
		// that is the very next event.
		int depth = parser.getDepth();
		while (true) {
			int eventType = parser.next();
			if ((eventType == XmlPullParser.END_TAG && parser.getDepth() == depth)
					|| eventType == XmlPullParser.END_DOCUMENT) {
				return;
			}
		}
	}
}
