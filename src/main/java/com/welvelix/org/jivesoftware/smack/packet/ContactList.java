package com.welvelix.org.jivesoftware.smack.packet;

import java.util.ArrayList;
import java.util.List;

/**
 * Uploads the address book (name and number pairs) as a SET; the server answers with an empty
 * result of the same element. Item values are escaped by the caller.
 */
public class ContactList extends IQ {

	public static final String NAMESPACE = "solnora:iq:contactlist";

	private List contactItems = new ArrayList();

	public ContactList() {
		setType(IQ.Type.SET);
	}

	public void setContactItems(List contactItems) {
		this.contactItems = contactItems;
	}

	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<query xmlns=\"").append(NAMESPACE).append("\">");
		if (contactItems != null) {
			for (int i = 0; i < contactItems.size(); i++) {
				Item item = (Item) contactItems.get(i);
				buf.append("<item name=\"").append(item.getName()).append("\" phone=\"")
						.append(item.getPhone()).append("\"/>");
			}
		}
		buf.append("</query>");
		return buf.toString();
	}

	public static class Item {

		private String name;
		private String phone;

		public Item(String name, String phone) {
			this.name = name;
			this.phone = phone;
		}

		public String getName() {
			return name;
		}

		public String getPhone() {
			return phone;
		}
	}
}
