/*
 * Keeps contact cards in an in-memory cache backed by a database, both created on first use, and
 * answers lookups between phone numbers, ids and cards. The cache holds two mappings: card by
 * normalized phone number, and phone number by id. Writes go to the database first and change the
 * cache only when the database write succeeds, under the shared lock so both mappings change
 * together.
 */
package com.huawei.hotalk.logic.pinyin;

import android.content.Context;

import com.huawei.hotalk.logic.model.ProfileInfo;
import com.huawei.hotalk.util.StringUtil;

public final class ContactInfoManager {
	private ContactDao contactDatabase = null;
	private ContactCache contactStore = null;

	/**
	 * Replaced with the latest caller's application context on every getInstance call.
	 */
	private static Context appContext = null;
	private static Object lock = new Object();

	private static ContactInfoManager instance = null;

	private ContactInfoManager() {
	}

	public static synchronized ContactInfoManager getInstance(Context context) {
		if (null == instance) {
			instance = new ContactInfoManager();
		}

		appContext = context.getApplicationContext();

		return instance;
	}

	/** Despite its name, takes a solnora id (phoneById is keyed by id): the card of that user. */
	public final ProfileInfo getContactByPhone(String phone) {
		if (null == contactDatabase) {
			contactDatabase = new ContactDao(appContext);
		}
		if (null == contactStore) {
			init();
		}

		if (null != phone) {
			// Two steps: the id maps to a phone number, which keys the card; a missing or empty
			// mapping returns null.
			String jabberId = contactStore.getPhoneById(phone);

			if ((null != jabberId) && (!"".equals(jabberId))) {
				return contactStore.getContact(jabberId);
			}
		}

		return null;
	}

	/**
	 * contactStore stays non-null afterwards, so init will not reload it from the database.
	 */
	public final void close() {
		if (null != contactStore) {
			contactStore.clear();
		}
	}

	/**
	 * Needs only a phone number; the id entry is written only when jabberId is set.
	 */
	public final boolean saveContact(ProfileInfo newContact) {
		boolean success = false;
		if (null == contactDatabase) {
			contactDatabase = new ContactDao(appContext);
		}
		if (null == contactStore) {
			init();
		}

		if ((null != newContact) && (null != newContact.phone)) {
			success = contactDatabase.updateContact(newContact);
		}

		if (success) {
			synchronized (lock) {
				// Normalized after the database write, so the database gets the number as passed
				// while the cache is keyed by the normalized form; the caller's object is changed
				// in place.
				newContact.phone = StringUtil
						.getNumberFromFormatedText(newContact.phone);
				contactStore.putContact(newContact.phone, newContact);
				if (null != newContact.jabberId) {
					contactStore.putPhoneById(newContact.jabberId,
							newContact.phone);
				}
			}
		}

		return success;
	}

	/**
	 * Loads the cache only once, while contactStore is null.
	 */
	public final synchronized void init() {
		if (null == contactDatabase) {
			contactDatabase = new ContactDao(appContext);
		}

		if (null == contactStore) {
			contactStore = contactDatabase.loadAll();
		}
	}

	/** Despite its name, takes a phone number: the solnora id of its card. */
	public final String getPhoneBySolnoraId(String solnoraId) {
		if (null == contactStore) {
			init();
		}

		if ((null != solnoraId) && (!"".equals(solnoraId))) {
			ProfileInfo contact = contactStore
					.getContact(StringUtil.getNumberFromFormatedText(solnoraId));
			if (null != contact) {
				return contact.jabberId;
			}
		}

		return null;
	}

	/**
	 * Requires both id and phone, so both cache mappings are always written on success.
	 */
	public final boolean updateContact(ProfileInfo newContact) {
		boolean success = false;
		if (null == contactDatabase) {
			contactDatabase = new ContactDao(appContext);
		}
		if (null == contactStore) {
			init();
		}

		if ((null != newContact) && (null != newContact.jabberId)
				&& (null != newContact.phone)) {
			success = contactDatabase.saveContact(newContact);
		}

		if (success) {
			synchronized (lock) {
				newContact.phone = StringUtil
						.getNumberFromFormatedText(newContact.phone);
				contactStore.putContact(newContact.phone, newContact);
				contactStore.putPhoneById(newContact.jabberId, newContact.phone);
			}
		}

		return success;
	}

	public final boolean removeContact(String solnoraId) {
		boolean success = false;
		if (null == contactDatabase) {
			contactDatabase = new ContactDao(appContext);
		}
		if (null == contactStore) {
			init();
		}

		// A null id counts as success and touches neither store.
		if (null == solnoraId) {
			success = true;
		} else {
			success = contactDatabase.deleteContact(solnoraId);

			if (success) {
				// Cache entries go only when the id maps to a non-empty phone number.
				String phone = contactStore.getPhoneById(solnoraId);

				if ((null != phone) && (!"".equals(phone))) {
					synchronized (lock) {
						contactStore.removeContact(phone);
						contactStore.removePhoneById(solnoraId);
					}
				}
			}
		}

		return success;
	}

	/** Despite its name, takes a phone number (contactsByPhone is keyed by phone). */
	public final ProfileInfo getContactBySolnoraId(String solnoraId) {
		if (null == contactStore) {
			init();
		}

		if ((null != solnoraId) && (!"".equals(solnoraId))) {
			String phone = StringUtil.getNumberFromFormatedText(solnoraId);
			return contactStore.getContact(phone);
		}

		return null;
	}

	/** Despite its name, takes a solnora id: the phone number of its card. */
	public final String getSolnoraIdByPhone(String phone) {
		ProfileInfo user = getContactByPhone(phone);

		return (user == null) ? null : user.phone;
	}

	/**
	 * The stored profile of the solnora id, or null.
	 */
	public final ProfileInfo getProfile(String solnoraId) {
		return getContactByPhone(solnoraId);
	}

	/**
	 * Stores the user's own card like any other profile.
	 */
	public final boolean saveCard(ProfileInfo card) {
		return updateContact(card);
	}

	/**
	 * Returns the card's signatureText, looked up by the normalized phone number.
	 */
	public final String getNameBySolnoraId(String solnoraId) {
		ProfileInfo user = getContactBySolnoraId(solnoraId);

		return (user == null) ? null : user.signatureText;
	}
}
