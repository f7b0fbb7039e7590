package com.huawei.hotalk.logic.contact;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.util.Pair;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.logic.contact.group.ContactGroupManager;
import com.huawei.hotalk.logic.model.ContactRecord;
import com.huawei.hotalk.logic.model.ProfileInfo;
import com.huawei.hotalk.logic.pinyin.ContactInfoManager;
import com.huawei.hotalk.util.CommonUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Cache of the phone book. LocalContactManager reads the contacts provider; this singleton keeps
 * the result (contacts, numbers by phone key, groups) and tells its listeners after each load.
 */
public final class LocalContactCache {
    private static LocalContactCache instance = null;

    private Context context;
    private LocalContactManager helper;
    private ArrayList contacts = new ArrayList();
    private HashMap localPhones = new HashMap();
    private ArrayList listeners = new ArrayList();
    private boolean loaded = false;
    private ContactUploader uploader;

    private LocalContactCache(Context context) {
        this.context = context;
        this.helper = new LocalContactManager(context);
        // backs the phone book up to the roster server, which recommends its app users
        this.uploader = new ContactUploader(this);
        new WaitingThread(uploader).start();
    }

    public static synchronized LocalContactCache getInstance(Context context) {
        if (instance == null) {
            instance = new LocalContactCache(context.getApplicationContext());
        }
        return instance;
    }

    final LocalContactManager getHelper() {
        return helper;
    }

    /**
     * The groups of the last load, or null before the first load.
     */
    public static ContactGroupManager getSource() {
        LocalContactCache manager = instance;
        if (manager == null) {
            return null;
        }
        return manager.helper.getGroupList();
    }

    /**
     * True when the phone book holds the number.
     */
    public static boolean hasContact(String number) {
        LocalContactCache manager = instance;
        return manager != null && manager.hasNumber(number);
    }

    /**
     * True when the phone book holds the number and it is an app user's: the app keeps a card
     * with a solnora id for it.
     */
    public static boolean hasUser(String number) {
        LocalContactCache manager = instance;
        return hasContact(number) && ContactInfoManager.getInstance(manager.context).getPhoneBySolnoraId(number) != null;
    }

    public final void addListener(Callback listener) {
        synchronized (listeners) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public final void removeListener(Callback listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    private void notifyListeners() {
        Object[] copy;
        synchronized (listeners) {
            copy = listeners.toArray();
        }
        for (Object listener : copy) {
            ((Callback) listener).onComplete();
        }
    }

    /**
     * Loads the phone book once; later calls keep the cache.
     */
    public final void loadContacts() {
        if (!loaded) {
            reload();
        }
    }

    /**
     * Reads the phone book again, swaps the cache and notifies the listeners.
     */
    public final void reload() {
        ArrayList newContacts = new ArrayList();
        HashMap newPhones = new HashMap();
        synchronized (helper) {
            helper.loadContacts(newContacts, newPhones);
        }
        synchronized (this) {
            contacts = newContacts;
            localPhones = newPhones;
            loaded = true;
        }
        Logger.debug("LocalContactCache", "contacts loaded: " + newContacts.size());
        notifyListeners();
        uploader.wake();
    }

    private void ensureLoaded() {
        if (!loaded) {
            reload();
        }
    }

    public final synchronized ArrayList<ContactRecord> getContacts() {
        return new ArrayList<ContactRecord>(contacts);
    }

    private synchronized PhoneRecord findPhone(String number) {
        if (number == null || number.length() == 0) {
            return null;
        }
        ArrayList records = (ArrayList) localPhones.get(CommonUtil.toPhoneKey(number));
        if (records == null) {
            return null;
        }
        for (Iterator it = records.iterator(); it.hasNext();) {
            PhoneRecord record = (PhoneRecord) it.next();
            if (PhoneNumberUtils.compare(record.name, number)) {
                return record;
            }
        }
        return null;
    }

    public final boolean hasNumber(String number) {
        ensureLoaded();
        return findPhone(number) != null;
    }

    public final synchronized ContactRecord findContactById(int contactId) {
        for (Iterator it = contacts.iterator(); it.hasNext();) {
            ContactRecord record = (ContactRecord) it.next();
            if (record.hash == contactId) {
                return record;
            }
        }
        return null;
    }

    /**
     * The local contact that holds the number, or null.
     */
    public final ContactRecord findContactByNumber(String number) {
        ensureLoaded();
        PhoneRecord phone = findPhone(number);
        if (phone == null) {
            return null;
        }
        return findContactById(phone.type);
    }

    /**
     * The local contact with a number bound to the solnora id, else the one holding the phone the
     * friend list gives for the id, or null.
     */
    public final ContactRecord findContactBySolnoraId(String solnoraId) {
        if (solnoraId == null || solnoraId.length() == 0) {
            return null;
        }
        ensureLoaded();
        synchronized (this) {
            for (Iterator it = contacts.iterator(); it.hasNext();) {
                ContactRecord record = (ContactRecord) it.next();
                if (record.aliases != null && record.aliases.containsValue(solnoraId)) {
                    return record;
                }
            }
        }
        String phone = ContactInfoManager.getInstance(context).getSolnoraIdByPhone(solnoraId);
        if (phone != null && phone.length() > 0) {
            return findContactByNumber(phone);
        }
        return null;
    }

    /**
     * The local contact holding the number; else a record built from the friend profile stored
     * for that number or id (hash 0, so no phone-book photo), or null.
     */
    public final ContactRecord findContactOrRemote(String number) {
        ContactRecord record = findContactByNumber(number);
        if (record != null || number == null || number.length() == 0) {
            return record;
        }
        ContactInfoManager infoManager = ContactInfoManager.getInstance(context);
        ProfileInfo profile = infoManager.getContactBySolnoraId(number);
        if (profile == null) {
            profile = infoManager.getContactByPhone(number);
        }
        if (profile == null) {
            return null;
        }
        return new ContactRecord(profile);
    }

    /**
     * The raw contact id of the contact's row holding the number, or -1.
     */
    public final int findContactId(String number, int contactId) {
        ensureLoaded();
        synchronized (this) {
            ArrayList records = (ArrayList) localPhones.get(CommonUtil.toPhoneKey(number));
            if (records != null) {
                for (Iterator it = records.iterator(); it.hasNext();) {
                    PhoneRecord record = (PhoneRecord) it.next();
                    if (record.type == contactId && PhoneNumberUtils.compare(record.name, number)) {
                        return record.flags;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * The contact's photo bytes from the provider, or null.
     */
    public final byte[] loadPhoto(ContactRecord record) {
        if (record == null || record.hash <= 0) {
            return null;
        }
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, record.hash);
        InputStream in = null;
        try {
            in = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), uri);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            Logger.error("LocalContactCache", "loadPhoto failed: " + e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Binds the solnora id (second) to the phone number (first) of a local contact. Returns true
     * when the phone book holds the number; listeners are then told.
     */
    public final boolean updateContactName(Pair phoneToSolnoraId) {
        if (phoneToSolnoraId == null || phoneToSolnoraId.first == null) {
            return false;
        }
        String number = (String) phoneToSolnoraId.first;
        String solnoraId = (String) phoneToSolnoraId.second;
        ensureLoaded();
        boolean found = false;
        synchronized (this) {
            ArrayList records = (ArrayList) localPhones.get(CommonUtil.toPhoneKey(number));
            if (records != null) {
                for (Iterator it = records.iterator(); it.hasNext();) {
                    PhoneRecord record = (PhoneRecord) it.next();
                    if (!PhoneNumberUtils.compare(record.name, number)) {
                        continue;
                    }
                    record.value = solnoraId;
                    ContactRecord contact = findContactById(record.type);
                    if (contact != null) {
                        contact.aliases.put(record.name, solnoraId);
                        contact.updateChanged();
                    }
                    found = true;
                }
            }
        }
        if (found) {
            ContactGroupManager groups = helper.getGroupList();
            if (groups != null) {
                groups.updateFrequentContact(phoneToSolnoraId);
            }
            notifyListeners();
        }
        return found;
    }
}
