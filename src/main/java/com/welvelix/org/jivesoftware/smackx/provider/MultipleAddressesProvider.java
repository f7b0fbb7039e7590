/*
 * Collects each address child into a MultipleAddresses and stops at the end tag whose name matches
 * the extension's own element name.
 */
package com.welvelix.org.jivesoftware.smackx.provider;

import com.welvelix.org.jivesoftware.smack.packet.PacketExtension;
import com.welvelix.org.jivesoftware.smack.provider.PacketExtensionProvider;
import com.welvelix.org.jivesoftware.smackx.packet.MultipleAddresses;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Default implementation for the multiple addresses packet extension.
 * 
 * 
 */
public class MultipleAddressesProvider implements PacketExtensionProvider {

    @Override
    public PacketExtension parseExtension(XmlPullParser parser) throws IOException, XmlPullParserException {
    	MultipleAddresses addresses = new MultipleAddresses();
        boolean done = false;
        
        while (!done) {
            int eventType = parser.next();

            if (eventType == XmlPullParser.START_TAG && parser.getName().equals("address")) {
            	// delivered is true only for the exact value "true"; an absent attribute or any
            	// other value gives false. The other attributes are passed as null when absent.
            	addresses.addAddress(parser.getAttributeValue("", "type"),
						parser.getAttributeValue("", "jid"),
						parser.getAttributeValue("", "node"),
						parser.getAttributeValue("", "desc"),
						"true".equals(parser.getAttributeValue("", "delivered")),
						parser.getAttributeValue("", "uri"));
            }
            else if (eventType == XmlPullParser.END_TAG && parser.getName().equals(addresses.getElementName())) {
                // The end tag name comes from getElementName, so the loop follows whatever element
                // name MultipleAddresses reports.
                done = true;
            }
        }

        return addresses;
    }

}
