/*
 * Describes one contact, either built empty or filled from a ProfileInfo, with a pinyin sort key
 * and a map of aliases from a normalized phone number to a jid. changed is set when the profile or
 * an alias carries a jid. compareTo orders records by sortKey, ignoring case. equals treats two
 * records as one contact when their ids match, when their aliases share a jid, or when their alias
 * phone numbers agree after comparablePhone.
 */
package com.huawei.hotalk.logic.model;

import com.huawei.hotalk.util.PinyinUtil;
import com.huawei.hotalk.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class ContactRecord implements Comparable {
    public String name;
    public int count;
    public int hash;
    public ArrayList emails = new ArrayList();
    public Map numberMap = new HashMap();
    public Map phones = new HashMap();
    public Map solnoraIds = new HashMap();
    public ArrayList groups;
    public boolean changed;
    public String pinyin;
    public Map aliases;
    public String bio;
    public String sortKey;
    public String nickname;
    public boolean hidden;
    public Set numbers;
    public int contactId;
    public int status;
    public Date lastSeen;

    public ContactRecord() {
        this.nickname = "";
        this.pinyin = "";
        this.sortKey = "";
        this.lastSeen = null;
        this.bio = "";
        this.hidden = false;
        this.changed = false;
        this.aliases = new HashMap();
        this.numbers = null;
        this.groups = null;
    }

    /**
     * A null profile leaves the same defaults as the empty constructor. Otherwise, nickname,
     * signature, email and phone come from the profile, and pinyin and sortKey are derived from
     * the nickname.
     */
    public ContactRecord(ProfileInfo profile) {
        this.nickname = "";
        this.pinyin = "";
        this.sortKey = "";
        this.lastSeen = null;
        this.bio = "";
        this.hidden = false;
        this.changed = false;
        this.aliases = new HashMap();
        this.numbers = null;
        this.groups = null;
        if (profile != null) {
            this.nickname = profile.nickName;
            if (profile.signatureText != null) {
                this.bio = profile.signatureText;
            }
            // Only an email equal to "" is skipped; a null email still yields a one-element set
            // holding null.
            if (!"".equals(profile.email)) {
                Set set = new HashSet();
                set.add(profile.email);
                this.numbers = set;
            }
            if (profile.jabberId != null) {
                // Any non-null jabberId sets changed, even an empty one. ProfileInfo defaults
                // jabberId to "", so every profile sets it unless jabberId was set to null.
                this.changed = true;
            }
            if (profile.phone != null) {
                // Gives one alias entry, keyed by the normalized phone, whose value is the jid
                // (possibly empty).
                this.aliases.put(StringUtil.normalizePhone(profile.phone), profile.jabberId);
            }
            this.pinyin = PinyinUtil.toPinyinInitials(this.nickname);
            this.sortKey = PinyinUtil.toPinyin(this.nickname);
        }
    }

    /**
     * Sets changed to true when any alias has a non-empty value, and stops at the first one found.
     * It never sets changed back to false.
     */
    public final void updateChanged() {
        if (this.aliases != null && !this.aliases.isEmpty()) {
            Iterator iterator = this.aliases.keySet().iterator();
            while (iterator.hasNext()) {
                String jid = (String) iterator.next();
                String value = (String) this.aliases.get(jid);
                if (value != null && value.length() > 0) {
                    this.changed = true;
                    return;
                }
            }
        }
    }

    /**
     * A null or empty sortKey on either side is replaced in place by "#" before comparing, so the
     * call changes both records. For example, "" against "abc" compares "#" with "abc" and returns
     * a negative number, because '#' sorts before letters.
     */
    @Override
    public final int compareTo(Object another) {
        ContactRecord other = (ContactRecord) another;
        if (this.sortKey == null || this.sortKey.length() <= 0) {
            this.sortKey = "#";
        }
        if (other.sortKey == null || other.sortKey.length() <= 0) {
            other.sortKey = "#";
        }
        return this.sortKey.toLowerCase().compareTo(other.sortKey.toLowerCase());
    }

    @Override
    public final boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        if (this == other) {
            return true;
        }
        if (other instanceof ContactRecord) {
            ContactRecord o = (ContactRecord) other;
            // Ids alone decide a match first, so two records still at the default contactId 0 are
            // equal.
            if (this.contactId == o.contactId) {
                return true;
            }
            Iterator iterator = o.aliases.values().iterator();
            while (iterator.hasNext()) {
                String address = (String) iterator.next();
                if (this.aliases.containsValue(address)) {
                    return true;
                }
            }
            // Match on the normalized alias keys of both contacts
            Set possibleAliases = new HashSet();
            // Null keys are skipped on both sides.
            for (String key : (String[]) this.aliases.keySet().toArray(new String[0])) {
                if (key != null) {
                    possibleAliases.add(StringUtil.comparablePhone(key));
                }
            }
            for (String key : (String[]) o.aliases.keySet().toArray(new String[0])) {
                if (key != null && possibleAliases.contains(StringUtil.comparablePhone(key))) {
                    return true;
                }
            }
        }
        return false;
    }
}
