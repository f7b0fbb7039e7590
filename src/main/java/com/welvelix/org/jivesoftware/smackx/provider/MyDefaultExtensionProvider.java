/*
 * Builds a MyDefaultPacketExtension named x in namespace vcard-temp, stores the ver attribute of
 * the current element under the key "ver", and skips all content up to the closing x tag.
 * registerPEPParserExtension records providers in a map keyed by node name.
 */
package com.welvelix.org.jivesoftware.smackx.provider;

import com.welvelix.org.jivesoftware.smack.packet.MyDefaultPacketExtension;
import com.welvelix.org.jivesoftware.smack.packet.PacketExtension;
import com.welvelix.org.jivesoftware.smack.provider.PacketExtensionProvider;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MyDefaultExtensionProvider implements PacketExtensionProvider {
     private Map nodeParsers = new HashMap();

     public MyDefaultExtensionProvider() {
             super();
     }

     @Override
     public PacketExtension parseExtension(XmlPullParser parser) throws IOException, XmlPullParserException {
         boolean done = false;

         MyDefaultPacketExtension myDefault = new MyDefaultPacketExtension("x","vcard-temp");

         // The attribute is read before the loop because only then is the parser on the start tag
         // that carries it.
         myDefault.setMyValue("ver",parser.getAttributeValue("", "ver"));
         while (!done) {
             int eventType = parser.next();
             
             if (eventType == XmlPullParser.END_TAG) {
                // Child elements are passed over without being read. Any end tag named x ends the
                // loop, including one on a nested element.
                if (parser.getName().equals("x")) {
                     done = true;
                 }
                 
             }
         }
         return myDefault;
     }



     public void registerPEPParserExtension(String node, PacketExtensionProvider provider) {
         // A later registration for the same node replaces the earlier provider, as HashMap.put
         // does.
         nodeParsers.put(node, provider);
     }
}
