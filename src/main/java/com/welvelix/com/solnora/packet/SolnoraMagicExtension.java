/*
 * Packet extension whose element name and namespace are chosen at construction, carrying an
 * optional magic URL and a list of receivers. toXML writes the opening tag, with xmlns only when a
 * namespace was given. It then writes the escaped magicurl if set, then the receivers, then the
 * closing tag.
 */
package com.welvelix.com.solnora.packet;

import com.welvelix.org.jivesoftware.smack.packet.PacketExtension;
import com.welvelix.org.jivesoftware.smack.util.StringUtils;

import java.util.ArrayList;

public class SolnoraMagicExtension implements PacketExtension {

	private String elementName;
	
	private String namespace;
		
	private String magicurl;
	
	/**
	 * Starts as an empty list; setReceivers replaces it, and toXML treats every entry as a String.
	 */
	private ArrayList receivers;
	
	public SolnoraMagicExtension(String elementName,String namespace) {
		this.elementName=elementName;
		this.namespace=namespace;
		this.receivers=new ArrayList();
	}
	
	@Override
	public String getElementName() {
		
		return elementName;
	}

	public String getMagicurl() {
		return magicurl;
	}

	@Override
	public String getNamespace() {
		
		return namespace;
	}

	public ArrayList getReceivers() {
		return receivers;
	}
	
	public void setMagicurl(String magicurl) {
		this.magicurl = magicurl;
	}

	public void setReceivers(ArrayList receivers) {
		this.receivers = receivers;
	}

	@Override
	public String toXML() {
		StringBuilder builder = new StringBuilder();
		builder .append("<").append(elementName);
		
		if(namespace != null)
			builder.append(" xmlns=\"").append(namespace).append("\"");
        builder.append(">");
		
		if (magicurl != null)
		{
			builder.append("<magicurl>");
			builder.append(StringUtils.escapeForXML(magicurl));
			builder.append("</magicurl>");
		}
		
		if (receivers != null && receivers.size() > 0)
		{
			String info = "";
			for (String r : (ArrayList<String>)receivers) {
				if (r != null && !"".equals(r.trim())) {
					info = info + StringUtils.escapeForXML(r);
					info = info + ";";
				}
			}
			
			// ["a", " ", null, "b"] builds "a;b;", which becomes "a;b"; if every entry was
			// skipped, info stays "" and no receivers element is written.
			if ( !"".equals(info.trim()) ) {
				info = info.substring(0, info.length() - 1);
				builder.append("<receivers>");
				builder.append(info);
				builder.append("</receivers>");
			}
		}
		
      	builder.append("</").append(elementName).append(">");
        
        return builder.toString();
	}

}
