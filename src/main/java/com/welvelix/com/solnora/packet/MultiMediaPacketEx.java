package com.welvelix.com.solnora.packet;

import com.welvelix.org.jivesoftware.smack.packet.PacketExtension;
import com.welvelix.org.jivesoftware.smack.util.StringUtils;

import java.util.ArrayList;

/**
 * The sent form of a media message (&lt;data xmlns="solnora-multimedia"&gt;): the uploaded file
 * and its icon as url, name, kind, md5 and size, info blocks, the receivers (jid, ";"-separated),
 * the upload session id and the mime type. The server turns it into the received form that
 * MultiMediaPacketExtension reads.
 */
public class MultiMediaPacketEx implements PacketExtension {

	private String elementName;

	private String namespace;

	private String jid;

	private String nsp_sid;

	private String type;

	private ArrayList items = new ArrayList();

	public MultiMediaPacketEx(String elementName, String namespace) {
		this.elementName = elementName;
		this.namespace = namespace;
	}

	@Override
	public String getElementName() {
		return elementName;
	}

	@Override
	public String getNamespace() {
		return namespace;
	}

	/**
	 * item is a File, an Icon or an Info.
	 */
	public void addMultiMediaItems(Object item) {
		synchronized (items) {
			items.add(item);
		}
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public void setNsp_sid(String nsp_sid) {
		this.nsp_sid = nsp_sid;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public String toXML() {
		StringBuilder builder = new StringBuilder();
		builder.append("<").append(elementName).append(" xmlns=\"").append(namespace).append("\"");
		appendAttr(builder, "jid", jid);
		appendAttr(builder, "nsp_sid", nsp_sid);
		appendAttr(builder, "type", type);
		builder.append(">");
		synchronized (items) {
			for (Object item : items) {
				if (item instanceof Icon) {
					((Icon) item).appendXML(builder, "icon");
				} else if (item instanceof File) {
					((File) item).appendXML(builder, "file");
				} else if (item instanceof Info) {
					((Info) item).appendXML(builder);
				}
			}
		}
		builder.append("</").append(elementName).append(">");
		return builder.toString();
	}

	private static void appendAttr(StringBuilder builder, String name, String value) {
		if (value != null) {
			builder.append(" ").append(name).append("=\"").append(StringUtils.escapeForXML(value)).append("\"");
		}
	}

	private static void appendElement(StringBuilder builder, String name, String value) {
		if (value != null) {
			builder.append("<").append(name).append(">").append(StringUtils.escapeForXML(value))
					.append("</").append(name).append(">");
		}
	}

	public static class File {

		private String url;
		private String name;
		private String kind;
		private String md5;
		private String size;

		public File(String url, String name, String kind, String md5, String size) {
			this.url = url;
			this.name = name;
			this.kind = kind;
			this.md5 = md5;
			this.size = size;
		}

		void appendXML(StringBuilder builder, String element) {
			builder.append("<").append(element);
			appendAttr(builder, "url", url);
			appendAttr(builder, "name", name);
			appendAttr(builder, "kind", kind);
			appendAttr(builder, "md5", md5);
			appendAttr(builder, "size", size);
			builder.append("/>");
		}
	}

	/**
	 * The preview picture of the file, written as an icon element.
	 */
	public static class Icon extends File {

		public Icon(String url, String name, String kind, String md5, String size) {
			super(url, name, kind, md5, size);
		}
	}

	/**
	 * Either a remark with extra data (a JSON text), or a position (lat, lon, title, cid).
	 */
	public static class Info {

		private String remark;
		private String extra;
		private String lat;
		private String lon;
		private String position;
		private String cid;

		public Info(String remark, String extra) {
			this.remark = remark;
			this.extra = extra;
		}

		public Info(String lat, String lon, String position, String cid) {
			this.lat = lat;
			this.lon = lon;
			this.position = position;
			this.cid = cid;
		}

		void appendXML(StringBuilder builder) {
			builder.append("<info>");
			appendElement(builder, "remark", remark);
			appendElement(builder, "extra", extra);
			if (lat != null || lon != null) {
				builder.append("<geoloc");
				appendAttr(builder, "lat", lat);
				appendAttr(builder, "lon", lon);
				appendAttr(builder, "position", position);
				appendAttr(builder, "cid", cid);
				builder.append("/>");
			}
			builder.append("</info>");
		}
	}
}
