/*
 * Keeps the contacts of one named group in a list, and every method that changes or copies the
 * list first synchronizes on it, so calls from different threads do not interleave. addContact and
 * addContacts append records as given. mergeContacts skips any record whose hash field already
 * appears in the group or earlier in the same batch. getContacts hands out a copy, so callers can
 * iterate it without holding the lock.
 */
package com.huawei.hotalk.logic.contact.group;

import android.telephony.PhoneNumberUtils;
import android.util.Pair;

import com.huawei.hotalk.logic.model.ContactRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class ContactGroup {
    private String name = null;
    /**
     * Assigned only in the constructor, which lets it serve as the lock object for every method
     * that touches it.
     */
    private List contacts = null;

    public ContactGroup(){
        contacts = new ArrayList();
    }

    public final String getName() {
        return name;
    }

    /**
     * 将contact添加到当前的分组(不做去重)
     */
    public final void addContact(ContactRecord c) {
        synchronized (contacts) {
            contacts.add(c);
        }
    }

    /**
     * 更新分组中联系人c的联系人别名
     *
     * @param newAlias <手机号-移程类型>
     */
    public final ContactRecord updateContact(Pair newAlias) {
        ContactRecord ret = null;
        synchronized (contacts) {
            // Stops at the first contact with a matching alias key, so later contacts with the
            // same number stay unchanged; null is returned when nothing matches.
            for (Iterator iterator = contacts.iterator(); iterator.hasNext();) {
                ContactRecord con = (ContactRecord)iterator.next();
                Set<String> keys = con.aliases.keySet();
                boolean done = false;
                for (Iterator iterator2 = keys.iterator(); iterator2.hasNext();) {
                    String key = (String)iterator2.next();
                    // PhoneNumberUtils.compare matches numbers loosely, so a key stored in another
                    // format can still match; the stored key is kept and only its value is
                    // replaced.
                    if (PhoneNumberUtils.compare((String) newAlias.first, key)) {
                        con.aliases.put(key, (String) newAlias.second);
                        con.updateChanged();
                        ret = con;
                        done = true;
                        break;
                    }
                }
                if (done) {
                    break;
                }
            }
        }
        return ret;
    }

    public final void setName(String name) {
        this.name = name;
    }

    /**
     * 将contactList中的联系人添加到当前的分组(不做去重)
     *
     * @param contactList
     */
    public final void addContacts(List contactList) {
        synchronized (contacts) {
            contacts.addAll(contactList);
        }
    }

    /**
     * 将contactList中的联系人添加到当前的分组，在分组内自动去重，返回分组自身
     * */
    public final ContactGroup mergeContacts(List contactList) {
        // 保存重复项
        List duplicated = new ArrayList();
        List unique = new ArrayList();
        synchronized (contacts) {
            // Example: group hashes {5}, batch hashes [5, 7, 7]. The 5 is found in the group and
            // the second 7 in unique, so only one 7 is added. The duplicates are also removed from
            // contactList, so the caller's list changes.
            for (Iterator iterator = contactList.iterator(); iterator.hasNext();) {
                ContactRecord c = (ContactRecord)iterator.next();
                if (containsContact(contacts, c) || containsContact(unique, c)) {
                    duplicated.add(c);
                } else {
                    unique.add(c);
                }
            }
            // 剔除重复项
            contactList.removeAll(duplicated);
            // 添加不重复的联系人
            contacts.addAll(unique);
            return this;
        }
    }

    /**
     * 判断该联系人是否已经存在
     */
    private static boolean containsContact(List allContacts,
            ContactRecord contactRecord) {
        for (Iterator iterator = allContacts.iterator(); iterator.hasNext();) {
            ContactRecord c = (ContactRecord)iterator.next();
            // Records count as equal here by the hash field alone, not by equals.
            if (c.hash == contactRecord.hash) {
                return true;
            }
        }
        return false;
    }

    public final ArrayList getContacts() {
        synchronized (contacts) {
            // The copy is taken under the lock, and later changes to the group do not show in it.
            return new ArrayList(contacts);
        }
    }

    /**
     * 对分组内的联系人排序
     *
     */
    public final void sortContacts() {
        synchronized (contacts) {
            // Sorts by the elements' natural ordering, so ContactRecord must be Comparable or this
            // throws ClassCastException.
            Collections.sort(contacts);
        }
    }

    public final void clearContacts() {
        synchronized (contacts) {
            contacts.clear();
        }
    }
}
