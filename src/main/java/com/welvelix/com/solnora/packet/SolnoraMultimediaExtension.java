/*
 * Packet extension for a media message, with element name and namespace set at construction and
 * changeable later. It holds an optional URL, media ID, type, time, size, remark, receivers and a
 * geolocation, all as strings. toXML writes each set value as its own escaped child in a fixed
 * order: url, receivers, mediaid, type, time, size, remark, then geoloc. Any null field is left
 * out.
 */
package com.welvelix.com.solnora.packet;

import com.welvelix.org.jivesoftware.smack.packet.PacketExtension;
import com.welvelix.org.jivesoftware.smack.util.StringUtils;

import java.util.ArrayList;

public class SolnoraMultimediaExtension implements PacketExtension {

	private String elementName;
	
	private String namespace;

	private String url;
	
	private String mediaId;
	
	private String type;
	
	private String time;
	
	private String size;
	
	private String remark;

	/**
	 * Created empty in the constructor and never replaced in this class, so addReceivers always
	 * has a list to lock on.
	 */
	private ArrayList receivers;
	
	/**
	 * lat and lon are written only as a pair; position is emitted only alongside them.
	 */
	private String lat;
	private String lon;
	private String position;
	
	public SolnoraMultimediaExtension(String elementName,String namespace) {
		this.elementName=elementName;
		this.namespace=namespace;
		this.receivers=new ArrayList();
	}
	
	public void addReceivers(String receiver){
		// Locks on the list itself, so concurrent addReceivers calls do not interleave their adds.
		synchronized(receivers){
			receivers.add(receiver);
		}
	}
	
	@Override
	public String getElementName() {
		return this.elementName;
	}

	
	public String getLat() {
		return lat;
	}

	public String getLon() {
		return lon;
	}

	@Override
	public String getNamespace() {
		return this.namespace;
	}

	public String getPosition() {
		return position;
	}
	
	public String getRemark() {
		return remark;
	}

	public String getSize() {
		return size;
	}

	public String getTime() {
		return time;
	}
	
	public String getType() {
		return type;
	}
	
	public String getMediaId() {
		return mediaId;
	}
	public String getUrl() {
		return url;
	}
	
	public void setElementName(String elementName) {
		this.elementName = elementName;
	}
	
	public void setLat(String lat) {
		this.lat = lat;
	}
	
	public void setLon(String lon) {
		this.lon = lon;
	}
	
	public void setMediaId(String mediaId) {
		this.mediaId = mediaId;
	}
	
	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}
	
	public void setPosition(String position) {
		this.position = position;
	}
	
	public void setRemark(String remark) {
		this.remark = remark;
	}
	
	public void setSize(String size) {
		this.size = size;
	}
	
	public void setTime(String time) {
		this.time = time;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	
	@Override
	public String toXML() 
	{
		StringBuilder builder = new StringBuilder();
		builder.append("<").append(elementName);
		// A null namespace leaves out the xmlns attribute, giving just "<x>" for an element name
		// of "x".
		if(namespace != null)
			builder.append(" xmlns=\"").append(namespace).append("\"");
        builder.append(">");
		
		if (url != null)
		{
			builder.append("<url>");
			builder.append(StringUtils.escapeForXML(url));
			builder.append("</url>");
		}
		
		// Receivers follow the same rule as SolnoraMagicExtension: null and blank entries are
		// skipped, and the rest are joined by ";" with no trailing separator. All entries must be
		// Strings.
		if(receivers != null && receivers.size() > 0){
			String info = "";
			for(String r:(ArrayList<String>)receivers){
				if(r != null && !"".equals(r.trim())){
					info += StringUtils.escapeForXML(r);
					info += ";";
				}
			}
				
			if(!"".equals(info.trim())){
				info = info.substring(0, info.length() - 1);
				builder.append("<receivers>");
				builder.append(info);
				builder.append("</receivers>");
			}
				
		}
		
		if (mediaId != null)
		{
			builder.append("<mediaid>");
			builder.append(StringUtils.escapeForXML(mediaId));
			builder.append("</mediaid>");
		}
		
		if(type != null){
			builder.append("<type>");
			builder.append(StringUtils.escapeForXML(type));
			builder.append("</type>");
		}
		
		if(time != null){
			builder.append("<time>");
			builder.append(StringUtils.escapeForXML(time));
			builder.append("</time>");
		}
		
		if(size != null){
			builder.append("<size>");
			builder.append(StringUtils.escapeForXML(size));
			builder.append("</size>");
		}
		
		if(remark != null){
			builder.append("<remark>");
			builder.append(StringUtils.escapeForXML(remark));
			builder.append("</remark>");
		}
		
		// If either coordinate is null, no geoloc is written even when position is set; lat "1.5",
		// lon "2" and a null position give a geoloc with only the lat and lon attributes.
		if(lat != null && lon != null)
		{
			builder.append("<geoloc");
			
			builder.append(" lat=\"").append(StringUtils.escapeForXML(lat)).append("\"");
			builder.append(" lon=\"").append(StringUtils.escapeForXML(lon)).append("\"");
			if(position != null)
				builder.append(" position=\"").append(StringUtils.escapeForXML(position)).append("\"");
			builder.append("/>");
		}
		
		
      	// The closing tag uses the current elementName, so a setElementName call between
      	// construction and toXML changes both tags.
      	builder.append("</").append(elementName).append(">");
        
        return builder.toString();
	}

}
