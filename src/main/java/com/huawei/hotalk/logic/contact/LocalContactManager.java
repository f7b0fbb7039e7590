/*
 * Reads the device phone book through the Android contacts provider and builds the contact list,
 * group lists and recent-call list that the shared LocalContactCache exposes. loadContacts drives
 * the work in a fixed order: group names, then group membership, then every phone number (indexed
 * by phone key and by contact id), then call-log numbers matched against those phones, then
 * emails, and last the visible contacts, each turned into a ContactRecord with pinyin keys,
 * aliases, groups and recent-call slots. The groupMembership and recentContacts fields live only
 * for one load and are emptied at its end, while groupList keeps the result. findContactByPhone is
 * a separate lookup that holds a class-wide lock.
 */
package com.huawei.hotalk.logic.contact;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Build;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.logic.contact.group.ContactGroupManager;
import com.huawei.hotalk.logic.contact.group.GroupInfo;
import com.huawei.hotalk.logic.model.ContactRecord;
import com.huawei.hotalk.logic.pinyin.ContactInfoManager;
import com.huawei.hotalk.util.CommonUtil;
import com.huawei.hotalk.util.PinyinUtil;
import com.huawei.hotalk.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class LocalContactManager {
    /**
     * Static, so one lock is shared by every instance; in this class it is taken only by
     * findContactByPhone.
     */
    private static Object lock = new Object();
    private Context context = null;
    private ContactInfoManager pinyinManager = null;
    /**
     * While true, visibleContactsSelection also requires has_phone_number=1, so contacts without a
     * number are not read.
     */
    private boolean onlyWithPhone = true;
    /**
     * Holds the built-in groups, the provider groups, the ungrouped bucket and the recent-call
     * slots; rebuilt by initGroupNames on each load and returned by getGroupList.
     */
    private ContactGroupManager groupList = null;
    /**
     * Maps a contact id to the shifted group ids it belongs to; filled by initMembersInAllGroups,
     * read by fillGroups, then emptied and set to null when loadContacts ends.
     */
    private HashMap groupMembership = null;
    /**
     * Up to about ten phone numbers in call-log order (most recent first), filled by
     * initRecentContacts; the index of a number here is the slot passed to setRecentCallContact.
     */
    private ArrayList recentContacts = null;
    /**
     * On SDK 7 and below the sort_key column is not requested and pinyin comes from PinyinUtil;
     * loadContacts also clears this flag if the query with sort_key throws
     * IllegalArgumentException, so later loads skip that column.
     */
    private boolean sortKeySupported = Build.VERSION.SDK_INT > 7;

    /**
     * Only stores the context and the pinyin manager; no provider query runs until loadContacts or
     * findContactByPhone is called.
     */
    public LocalContactManager(Context context2) {
        this.context = context2;
        this.pinyinManager = ContactInfoManager.getInstance(context2);
    }

    /**
     * The reader behind the shared LocalContactCache cache.
     */
    public static LocalContactManager getInstance(Context context) {
        return LocalContactCache.getInstance(context).getHelper();
    }

    /**
     * True when the number is an app user's in the phone book (MsgFormulaHelper sends it by chat).
     */
    public static boolean hasContact(String number) {
        return LocalContactCache.hasUser(number);
    }

    /**
     * Asks the shared cache for this context, not the provider, so the answer reflects the last
     * completed load.
     */
    public final boolean hasNumber(String number) {
        return LocalContactCache.getInstance(this.context).hasNumber(number);
    }

    public final void removeListener(Callback listener) {
        LocalContactCache.getInstance(this.context).removeListener(listener);
    }

    /**
     * Returns the position of the first entry that PhoneNumberUtils.compare treats as the same
     * number, which is looser than string equality, or -1 when the list is null or has no match. A
     * null number returns 0 after logging an error.
     */
    private static int indexOfPhone(ArrayList dst, String number) {
        if (number == null) {
            Logger.error("LocalContactDBHelperManager2", "findTheSamePhone: The fatal error occurs.");
            return 0;
        } else if (dst == null) {
            return -1;
        } else {
            int idx = -1;
            Iterator it = dst.iterator();
            while (it.hasNext()) {
                idx++;
                if (PhoneNumberUtils.compare((String) it.next(), number)) {
                    return idx;
                }
            }
            return -1;
        }
    }

    /**
     * Resets the group list to the three built-in groups with ids 1 to 3, then adds every
     * non-deleted provider group and an ungrouped bucket. If the resolver is null only the
     * built-ins are added and false is returned; false is also returned when the provider has no
     * groups, but the ungrouped bucket is still added then.
     */
    private boolean initGroupNames(ContentResolver contentResolver) {
        boolean result;
        if (this.groupList == null) {
            this.groupList = new ContactGroupManager();
        }
        this.groupList.clearAll();
        this.groupList.addGroup(1, "全部");
        this.groupList.addGroup(2, "天天聊");
        this.groupList.addGroup(3, "最近");
        // Starts at 10 so the ungrouped id is at least 11 even when the provider has no groups.
        int maxId = 10;
        if (contentResolver == null) {
            Logger.error("LocalContactDBHelperManager2", "initGroupNames.contentResolver is null.");
            result = false;
        } else {
            Cursor cursor = contentResolver.query(ContactsContract.Groups.CONTENT_URI, new String[]{"_id", "title"}, "deleted=0", null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                result = false;
            } else {
                do {
                    // System group ids are shifted by 10 to stay clear of the built-in groups
                    int id = cursor.getInt(0) + 10;
                    if (maxId < id) {
                        maxId = id;
                    }
                    String groupName = cursor.getString(1);
                    this.groupList.addGroup(id, groupName);
                } while (cursor.moveToNext());
                Logger.error("LocalContactDBHelperManager2", "Has the contact groups");
                result = true;
            }
            // The ungrouped bucket takes the id one past the largest shifted id, e.g. provider
            // groups 1 and 5 become 11 and 15 and the bucket gets 16; with no groups it gets 11.
            // loadContacts relies on it also being the selected group when filing contacts that
            // have no group.
            this.groupList.setSelectedGroupId(maxId + 1);
            this.groupList.setGroupVersion(maxId + 1);
            this.groupList.addGroup(maxId + 1, "未分组");
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Walks the call log newest first, maps each called number to its phone key and looks it up in
     * the map built by loadContacts, so it must run after the phone pass. Each local number found
     * under that key is appended unless an equivalent number is already in the list. Returns false
     * for a null argument or an empty call log.
     */
    private boolean initRecentContacts(ContentResolver contentResolver, HashMap hashMap) {
        boolean result;
        if (contentResolver == null || hashMap == null) {
            Logger.error("LocalContactDBHelperManager2", "initRecentContactsFromCallsTable.contentResolver is null.");
            result = false;
        } else {
            if (this.recentContacts == null) {
                this.recentContacts = new ArrayList();
            }
            Cursor cursor = contentResolver.query(CallLog.Calls.CONTENT_URI, new String[]{"number"}, null, null, "date DESC");
            if (cursor == null || !cursor.moveToFirst()) {
                result = false;
            } else {
                while (true) {
                    ArrayList localPhones = (ArrayList) hashMap.get(CommonUtil.toPhoneKey(cursor.getString(0)));
                    if (localPhones != null) {
                        Iterator it = localPhones.iterator();
                        while (it.hasNext()) {
                            PhoneRecord record = (PhoneRecord) it.next();
                            if (-1 == indexOfPhone(this.recentContacts, record.name)) {
                                this.recentContacts.add(record.name);
                            }
                        }
                    }
                    // Stop once ten recent numbers are collected
                    if (!cursor.moveToNext() || this.recentContacts.size() >= 10) {
                        result = true;
                        break;
                    }
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Looks up the contact's group ids by its hash (the contact id) and files the contact into
     * each group the group list accepts, recording a GroupInfo with id and name on the record for
     * each one. Returns true only if at least one group took it; loadContacts then puts the
     * contact in the ungrouped bucket when this returns false, including when groupMembership is
     * null.
     */
    private boolean fillGroups(ContactRecord row) {
        boolean result = false;
        if (this.groupMembership != null) {
            ArrayList groups = (ArrayList) this.groupMembership.get(Integer.valueOf(row.hash));
            if (groups == null) {
                return false;
            }
            Iterator it = groups.iterator();
            while (it.hasNext()) {
                Integer group = (Integer) it.next();
                if (this.groupList.addContactToCache(group, row)) {
                    if (row.groups == null) {
                        row.groups = new ArrayList<>();
                    }
                    GroupInfo groupInfo = new GroupInfo();
                    groupInfo.setId(group.intValue());
                    groupInfo.setName(this.groupList.getGroupName(group));
                    row.groups.add(groupInfo);
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Compares by int value, so two distinct Integer objects with the same value count as a match.
     */
    private static boolean containsId(ArrayList ids, Integer id) {
        Iterator it = ids.iterator();
        while (it.hasNext()) {
            if (((Integer) it.next()).intValue() == id.intValue()) {
                return true;
            }
        }
        return false;
    }

    /**
     * in_visible_group=1 limits the contacts query to contacts in groups the provider marks as
     * visible.
     */
    private String visibleContactsSelection() {
        if (this.onlyWithPhone) {
            return "in_visible_group=1 AND has_phone_number=1";
        }
        return "in_visible_group=1";
    }

    /**
     * Turns a provider sort key into lower-case syllables: characters in the ideograph range are
     * removed, then the rest is split on spaces, and runs of spaces give no empty entries. For
     * example "ZHANG 张 SAN 三" becomes "zhang  san", which yields [zhang, san]. Returns null for
     * null input and an empty list when nothing remains.
     */
    private static ArrayList splitPinyin(String rawPinyin) {
        if (rawPinyin == null) {
            Logger.error("LocalContactDBHelperManager2", "getHeadPinyinFromSortKey.input is null");
            return null;
        }
        String sortKey = rawPinyin.replaceAll("[一-龥]", "").toLowerCase().trim();
        ArrayList<String> result = new ArrayList<>();
        int mSortKeyLength = sortKey.length();
        StringBuilder sb = null;
        int i = 0;
        while (i < mSortKeyLength) {
            char c = sortKey.charAt(i);
            if (' ' != c) {
                if (sb == null) {
                    sb = new StringBuilder();
                }
                sb.append(c);
            } else if (sb != null) {
                result.add(sb.toString());
                sb = null;
            }
            i++;
        }
        if (sb != null) {
            result.add(sb.toString());
        }
        return result;
    }

    /**
     * Reads every group_membership row from the Data table and builds contact id to group ids. The
     * group id from data1 gets the same +10 shift as initGroupNames so both sides use matching
     * ids, and an id already listed for a contact is not added twice. The map is cleared only when
     * at least one row exists.
     */
    private boolean initMembersInAllGroups(ContentResolver contentResolver) {
        boolean result;
        if (contentResolver == null) {
            Logger.error("LocalContactDBHelperManager2", "initMembersInAllGroups.contentResolver is null.");
            result = false;
        } else {
            Cursor cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, new String[]{"contact_id", "data1"}, "mimetype=?", new String[]{"vnd.android.cursor.item/group_membership"}, null);
            if (cursor == null || !cursor.moveToFirst()) {
                result = false;
            } else {
                if (this.groupMembership == null) {
                    this.groupMembership = new HashMap();
                }
                this.groupMembership.clear();
                do {
                    Integer contactId = Integer.valueOf(cursor.getInt(0));
                    Integer groupId = Integer.valueOf(cursor.getInt(1) + 10);
                    ArrayList groupIds = (ArrayList) this.groupMembership.get(contactId);
                    if (groupIds == null) {
                        groupIds = new ArrayList();
                        this.groupMembership.put(contactId, groupIds);
                    }
                    if (!containsId(groupIds, groupId)) {
                        groupIds.add(groupId);
                    }
                } while (cursor.moveToNext());
                result = true;
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    public final ContactGroupManager getGroupList() {
        return this.groupList;
    }

    /**
     * Scans the whole Phone table and compares each number to the input with
     * StringUtil.isSameNumber; on the first row whose contact also has a row in the Contacts
     * table, returns a record holding that contact id and display name. Returns null for null or
     * empty input, a null cursor, no match or an SQLException.
     */
    public final ContactRecord findContactByPhone(String phoneNum) {
        ContactRecord contactRecord = null;
        ContentResolver contentResolver = this.context.getContentResolver();
        if (phoneNum != null && phoneNum.length() > 0) {
            synchronized (lock) {
                Cursor pCur = null;
                Cursor pCur2 = null;
                try {
                    pCur2 = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
                    if (pCur2 == null) {
                        return null;
                    }
                    if (pCur2.getCount() > 0) {
                        pCur2.moveToFirst();
                        while (true) {
                            int _id = pCur2.getInt(pCur2.getColumnIndex("contact_id"));
                            if (StringUtil.isSameNumber(pCur2.getString(pCur2.getColumnIndex("data1")), phoneNum)) {
                                contactRecord = new ContactRecord();
                                contactRecord.hash = _id;
                                // A match whose contact lookup returned no row leaves the previous
                                // cursor open, so it is closed before the next query reuses the
                                // variable.
                                if (pCur != null) {
                                    pCur.close();
                                }
                                pCur = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, new String[]{"_id", "display_name"}, "_id=" + _id, null, null);
                                if (pCur != null && pCur.getCount() > 0) {
                                    pCur.moveToFirst();
                                    contactRecord.nickname = pCur.getString(pCur.getColumnIndex("display_name"));
                                    break;
                                }
                            }
                            // Reaching the end of the table clears the record, so a match whose
                            // contact had no Contacts row is not returned with only its id set.
                            if (!pCur2.moveToNext()) {
                                contactRecord = null;
                                break;
                            }
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                    contactRecord = null;
                } finally {
                    if (pCur != null) {
                        pCur.close();
                    }
                    if (pCur2 != null) {
                        pCur2.close();
                    }
                }
            }
        }
        return contactRecord;
    }

    /**
     * Fills contacts with one ContactRecord per visible contact that has at least one phone
     * number, and fills localPhones with phone key to list of PhoneRecord. The group and recent
     * steps must run in this order, since each reads state the earlier step builds. Any exception
     * is printed and stops the load, leaving whatever was added so far in both arguments.
     */
    public final void loadContacts(ArrayList contacts, HashMap localPhones) {
        ContentResolver contentResolver = this.context.getContentResolver();
        Cursor fetchContacts = null;
        Cursor fetchPhones = null;
        Cursor fetchEmails = null;
        Logger.debug("LocalContactDBHelperManager2", "begin load contacts" + new Date().toGMTString());
        HashMap<Integer, Map> contactId2NumberAlias = new HashMap<>();
        HashMap<Integer, Set> contactId2EmailAddress = new HashMap<>();
        try {
            initGroupNames(contentResolver);
            initMembersInAllGroups(contentResolver);
            // One pass over all phone rows builds both the per-contact number to alias map and the
            // phone-key index that initRecentContacts and the caller use.
            fetchPhones = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{"contact_id", "raw_contact_id", "data1"}, null, null, null);
            if (fetchPhones != null) {
                int contactId = fetchPhones.getColumnIndex("contact_id");
                int numberColumn = fetchPhones.getColumnIndex("data1");
                int rawId = fetchPhones.getColumnIndex("raw_contact_id");
                if (fetchPhones.moveToFirst()) {
                    do {
                        int _id = fetchPhones.getInt(contactId);
                        // Separators are stripped first, so the same number written with spaces or
                        // dashes becomes the same alias key and phone key.
                        String number = PhoneNumberUtils.stripSeparators(fetchPhones.getString(numberColumn));
                        if (number != null && number.length() > 0) {
                            String alias = this.pinyinManager.getPhoneBySolnoraId(number);
                            if (contactId2NumberAlias.containsKey(Integer.valueOf(_id))) {
                                contactId2NumberAlias.get(Integer.valueOf(_id)).put(number, alias);
                            } else {
                                Map oneContactAlias = new HashMap();
                                oneContactAlias.put(number, alias);
                                contactId2NumberAlias.put(Integer.valueOf(_id), oneContactAlias);
                            }
                            String localPhoneKey = CommonUtil.toPhoneKey(number);
                            // PhoneRecord fields are reused here: name holds the number, type the
                            // contact id, value the alias and flags the raw contact id.
                            PhoneRecord record = new PhoneRecord();
                            record.name = number;
                            record.type = _id;
                            record.value = alias;
                            record.flags = fetchPhones.getInt(rawId);
                            if (localPhones.containsKey(localPhoneKey)) {
                                ((ArrayList) localPhones.get(localPhoneKey)).add(record);
                            } else {
                                ArrayList newArray = new ArrayList();
                                newArray.add(record);
                                localPhones.put(localPhoneKey, newArray);
                            }
                        }
                    } while (fetchPhones.moveToNext());
                }
                if (fetchPhones != null) {
                    fetchPhones.close();
                }
            }
            // Must follow the phone pass, because recent numbers are matched through the
            // localPhones index just filled.
            initRecentContacts(contentResolver, localPhones);
            fetchEmails = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, new String[]{"contact_id", "data1"}, null, null, null);
            if (fetchEmails != null) {
                // Despite its name this index is the contact_id column; the email text comes from
                // data1.
                int mailColumn = fetchEmails.getColumnIndex("contact_id");
                int emailColumn = fetchEmails.getColumnIndex("data1");
                if (fetchEmails != null && fetchEmails.moveToFirst()) {
                    do {
                        int _id2 = fetchEmails.getInt(mailColumn);
                        String emailStr = fetchEmails.getString(emailColumn);
                        if (emailStr != null && emailStr.length() > 0) {
                            if (contactId2EmailAddress.containsKey(Integer.valueOf(_id2))) {
                                Set emails = contactId2EmailAddress.get(Integer.valueOf(_id2));
                                emails.add(emailStr);
                                contactId2EmailAddress.put(Integer.valueOf(_id2), emails);
                            } else {
                                Set newEmails = new HashSet();
                                newEmails.add(emailStr);
                                contactId2EmailAddress.put(Integer.valueOf(_id2), newEmails);
                            }
                        }
                    } while (fetchEmails.moveToNext());
                }
                if (fetchEmails != null) {
                    fetchEmails.close();
                }
            }
            if (this.recentContacts == null) {
                this.recentContacts = new ArrayList();
            }
            // Taken before the contact loop; placement of recent-call slots stops once this many
            // have been made.
            int recentCount = this.recentContacts.size();
            int recentOneLevel = 0;
            try {
                // The projection includes sort_key only while the flag is set; the catch below
                // retries without it.
                String[] args = this.sortKeySupported ? new String[]{"_id", "display_name", "has_phone_number", "sort_key"} : new String[]{"_id", "display_name", "has_phone_number"};
                fetchContacts = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, args, visibleContactsSelection(), null, null);
            } catch (IllegalArgumentException e) {
                // The sort_key column is not available; query again without it
                fetchContacts = null;
                this.sortKeySupported = false;
                fetchContacts = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, new String[]{"_id", "display_name", "has_phone_number"}, visibleContactsSelection(), null, null);
            }
            if (fetchContacts != null && fetchContacts.moveToFirst()) {
                int i_id = fetchContacts.getColumnIndex("_id");
                int i_nickname = fetchContacts.getColumnIndex("display_name");
                int i_sortkey = 0;
                if (this.sortKeySupported) {
                    i_sortkey = fetchContacts.getColumnIndex("sort_key");
                }
                do {
                    ContactRecord one = new ContactRecord();
                    one.hash = fetchContacts.getInt(i_id);
                    String nickname = fetchContacts.getString(i_nickname);
                    if (nickname != null) {
                        one.nickname = nickname;
                    }
                    // Both keys start empty, so a contact with no usable sort key or name still
                    // has non-null strings.
                    one.sortKey = "";
                    one.pinyin = "";
                    if (this.sortKeySupported) {
                        // With sort_key, the full key joins the syllables and the initials take
                        // each syllable's first letter: [zhang, san] gives sortKey "zhangsan" and
                        // pinyin "zs".
                        ArrayList<String> pinyin = splitPinyin(fetchContacts.getString(i_sortkey));
                        if (pinyin != null) {
                            for (String piny : pinyin) {
                                one.sortKey = String.valueOf(one.sortKey) + piny;
                                one.pinyin = String.valueOf(one.pinyin) + piny.substring(0, 1);
                            }
                        }
                    } else {
                        String pinyin2 = PinyinUtil.toPinyin(one.nickname);
                        if (pinyin2 != null) {
                            one.sortKey = pinyin2;
                        }
                        String pinyin3 = PinyinUtil.toPinyinInitials(one.nickname);
                        if (pinyin3 != null) {
                            one.pinyin = pinyin3;
                        }
                    }
                    // The email set is stored in the record's numbers field; phone numbers go into
                    // aliases below.
                    Set eaddr = contactId2EmailAddress.get(Integer.valueOf(one.hash));
                    if (eaddr != null) {
                        one.numbers = eaddr;
                    }
                    // Contacts with no phone row have no alias map and are skipped, so they reach
                    // neither the list, the groups nor the recent slots.
                    Map xalias = contactId2NumberAlias.get(Integer.valueOf(one.hash));
                    if (xalias != null) {
                        one.aliases = xalias;
                        one.updateChanged();
                        Iterator it = xalias.keySet().iterator();
                        while (it.hasNext()) {
                            String xnumber = (String) it.next();
                            // The loop keeps going after bio is set, but only the first non-null
                            // name over the contact's numbers is kept.
                            String recentName = this.pinyinManager.getNameBySolnoraId(xnumber);
                            if (one.bio.length() <= 0 && recentName != null) {
                                one.bio = recentName;
                            }
                        }
                        contacts.add(one);
                        // Contacts in no provider group go to the ungrouped bucket, which is the
                        // selected group id set by initGroupNames.
                        if (!fillGroups(one)) {
                            this.groupList.addContactToCache(Integer.valueOf(this.groupList.getSelectedGroupId()), one);
                        }
                        // Each of the contact's numbers that matches a recent number gets its own
                        // copy of the record, holding only that number as alias, placed at the
                        // number's recent position (0 is the most recent call).
                        if (recentOneLevel < recentCount) {
                            Iterator it2 = one.aliases.keySet().iterator();
                            while (it2.hasNext()) {
                                String recentNumber = (String) it2.next();
                                int idx = indexOfPhone(this.recentContacts, recentNumber);
                                if (-1 != idx) {
                                    ContactRecord recentOne = new ContactRecord();
                                    String xalias2 = this.pinyinManager.getPhoneBySolnoraId(recentNumber);
                                    // The copy is marked changed only when the number has an
                                    // alias.
                                    recentOne.changed = xalias2 != null;
                                    recentOne.bio = one.bio;
                                    recentOne.numbers = one.numbers;
                                    recentOne.hash = one.hash;
                                    recentOne.lastSeen = one.lastSeen;
                                    recentOne.hidden = one.hidden;
                                    recentOne.nickname = one.nickname;
                                    recentOne.pinyin = one.pinyin;
                                    recentOne.sortKey = one.sortKey;
                                    recentOne.aliases.put(recentNumber, xalias2);
                                    recentOne.count = one.count;
                                    this.groupList.setRecentCallContact(idx, recentOne);
                                    recentOneLevel++;
                                }
                            }
                        }
                    }
                } while (fetchContacts.moveToNext());
            }
            // Group 1 is the built-in first group; it receives the same list that was passed in
            // and filled above.
            this.groupList.setContactsOfGroup1(contacts);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fetchContacts != null) {
                fetchContacts.close();
            }
            if (fetchPhones != null) {
                fetchPhones.close();
            }
            if (fetchEmails != null) {
                fetchEmails.close();
            }
            // The membership map and recent list are only needed during a load; clearing them here
            // means fillGroups and indexOfPhone see nothing until the next load rebuilds them.
            if (this.groupMembership != null) {
                this.groupMembership.clear();
                this.groupMembership = null;
            }
            if (this.recentContacts != null) {
                this.recentContacts.clear();
                this.recentContacts = null;
            }
        }
        Logger.debug("LocalContactDBHelperManager2", "end load contacts" + new Date().toGMTString());
    }
}
