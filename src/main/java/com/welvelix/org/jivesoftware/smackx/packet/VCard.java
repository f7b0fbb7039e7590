/*
 * Models a vCard as three ordered maps plus single-value fields, and writes them all into one
 * vCard element. Plain fields map any element name to its text, home phones map a TEL type to a
 * number, and the home address maps ADR child names to values. getChildElementXML writes plain
 * fields, phones, e-mail, address, organisation and photo in that order. Within each map it
 * follows insertion order, because the maps are LinkedHashMaps.
 */
package com.welvelix.org.jivesoftware.smackx.packet;

import com.welvelix.org.jivesoftware.smack.packet.IQ;
import com.welvelix.org.jivesoftware.smack.util.Base64;
import com.welvelix.org.jivesoftware.smack.util.StringUtils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A vCard (vcard-temp). Plain fields (NICKNAME, JABBERID, BDAY, the X- fields, and this server's
 * VER) are single elements; home phones, home e-mail, home address, organisation and photo have
 * their vcard-temp structure. Home address values are written as given (callers escape them).
 */
public class VCard extends IQ {

	public static final String NAMESPACE = "vcard-temp";

	private final Map fields = new LinkedHashMap();
	private final Map homePhones = new LinkedHashMap();
	private final Map homeAddress = new LinkedHashMap();
	private String emailHome = null;
	private String organization = null;
	private String photo = null;
	private byte[] avatar = null;

	public String getField(String field) {
		return (String) fields.get(field);
	}

	public void setField(String field, String value) {
		// Putting an existing key replaces its value but keeps its first position. Putting null
		// keeps the key but stops the element from being written.
		fields.put(field, value);
	}

	public String getNickName() {
		return getField("NICKNAME");
	}

	public void setNickName(String nickName) {
		setField("NICKNAME", nickName);
	}

	public String getJabberId() {
		return getField("JABBERID");
	}

	public void setJabberId(String jabberId) {
		setField("JABBERID", jabberId);
	}

	public String getVer() {
		return getField("VER");
	}

	public void setVer(String ver) {
		setField("VER", ver);
	}

	/**
	 * phoneType is the TEL type element, e.g. "CELL" or "VOICE".
	 */
	public String getPhoneHome(String phoneType) {
		return (String) homePhones.get(phoneType);
	}

	public void setPhoneHome(String phoneType, String number) {
		// The key becomes a marker element; setPhoneHome("CELL", "555") later writes a TEL with
		// HOME and CELL markers and a NUMBER of 555.
		homePhones.put(phoneType, number);
	}

	public String getEmailHome() {
		return emailHome;
	}

	public void setEmailHome(String emailHome) {
		this.emailHome = emailHome;
	}

	/**
	 * addrField is the ADR element, e.g. "LOCALITY" or "STREET".
	 */
	public String getAddressFieldHome(String addrField) {
		return (String) homeAddress.get(addrField);
	}

	public void setAddressFieldHome(String addrField, String value) {
		homeAddress.put(addrField, value);
	}

	public String getOrganization() {
		return organization;
	}

	public void setOrganization(String organization) {
		this.organization = organization;
	}

	/**
	 * The photo reference the server keeps for the avatar (PHOTO/EXTVAL).
	 */
	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public byte[] getAvatar() {
		return avatar;
	}

	public void setAvatar(byte[] avatar) {
		this.avatar = avatar;
	}

	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<vCard xmlns=\"").append(NAMESPACE).append("\">");
		for (Iterator it = fields.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			if (entry.getValue() != null) {
				// Keys are used as element names without escaping, so they must be valid XML names
				// such as NICKNAME.
				appendElement(buf, (String) entry.getKey(), StringUtils.escapeForXML((String) entry.getValue()));
			}
		}
		for (Iterator it = homePhones.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			if (entry.getValue() != null) {
				buf.append("<TEL><HOME/><").append(entry.getKey()).append("/>");
				appendElement(buf, "NUMBER", StringUtils.escapeForXML((String) entry.getValue()));
				buf.append("</TEL>");
			}
		}
		if (emailHome != null) {
			buf.append("<EMAIL><HOME/><INTERNET/><PREF/>");
			appendElement(buf, "USERID", StringUtils.escapeForXML(emailHome));
			buf.append("</EMAIL>");
		}
		// The test is on the map, not on its values, so an address whose values are all null still
		// writes an empty ADR holding only HOME.
		if (!homeAddress.isEmpty()) {
			buf.append("<ADR><HOME/>");
			for (Iterator it = homeAddress.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				if (entry.getValue() != null) {
					appendElement(buf, (String) entry.getKey(), (String) entry.getValue());
				}
			}
			buf.append("</ADR>");
		}
		if (organization != null) {
			buf.append("<ORG>");
			appendElement(buf, "ORGNAME", StringUtils.escapeForXML(organization));
			buf.append("</ORG>");
		}
		// PHOTO is written when either source is set; with both set, EXTVAL comes before BINVAL.
		if (photo != null || avatar != null) {
			buf.append("<PHOTO>");
			if (photo != null) {
				appendElement(buf, "EXTVAL", StringUtils.escapeForXML(photo));
			}
			if (avatar != null) {
				// The avatar bytes become Base64 text, whose characters need no XML escaping.
				appendElement(buf, "BINVAL", Base64.encodeBytes(avatar));
			}
			buf.append("</PHOTO>");
		}
		buf.append("</vCard>");
		return buf.toString();
	}

	/**
	 * The text is written verbatim, so each caller passes text that is already escaped or Base64,
	 * or, for the address loop, values as given.
	 */
	private static void appendElement(StringBuilder buf, String name, String text) {
		buf.append("<").append(name).append(">").append(text).append("</").append(name).append(">");
	}
}
