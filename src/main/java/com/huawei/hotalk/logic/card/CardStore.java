/*
 * Keeps the roster in two in-memory maps keyed by solnora id, one of ContactItem and one of
 * ContactSortKey, mirrored in the table_friend SQLite table. The first read through a getter loads
 * the table once through ensureLoaded. After that, insertContact, putCard and deleteContact change
 * both maps and the table together, and write updates a row or inserts it when none matched. The
 * public methods lock the instance, directly or through the method they call. Database errors are
 * swallowed, so the maps stay usable when the table is missing.
 */
package com.huawei.hotalk.logic.card;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.huawei.hotalk.logic.model.ContactItem;
import com.huawei.hotalk.logic.model.ContactSortKey;
import com.huawei.hotalk.server.db.SolnoraDatabaseHelper;
import com.huawei.hotalk.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The roster cards: one row of table_friend per solnora id, cached in memory. A row is read
 * either as a ContactItem (name, solnoraId, relation, pinyin, shortPinyin) or as a
 * ContactSortKey (email holds the solnora id, rank the relation, digest the avatar). Changes
 * are written at once; flush() writes the cards touched through their ContactSortKey.
 * Relation 2 marks a possible friend (an Introduce recommendation or a "from" roster entry),
 * 3 and 4 the friends.
 */
public final class CardStore {

    private static final String TABLE = "table_friend";

    private static CardStore instance;

    private final SolnoraDatabaseHelper helper;

    /** Solnora id to card. */
    private final Map cards = new HashMap();

    /** Solnora id to contact. */
    private final Map contacts = new HashMap();

    /**
     * Set even when loading fails, so a missing table is queried once rather than on every read.
     */
    private boolean loaded = false;

    private CardStore(Context context) {
        this.helper = SolnoraDatabaseHelper.getInstance(context);
    }

    public static synchronized CardStore getInstance(Context context) {
        if (instance == null) {
            // Only the application context is passed on, so no activity is handed to the
            // long-lived helper.
            instance = new CardStore(context.getApplicationContext());
        }
        return instance;
    }

    /** Whether a contact with this solnora id is stored. */
    public static boolean exists(ContactItem contact) {
        // Returns false before getInstance has ever been called, since there is then no cache to
        // ask.
        if (contact == null || contact.solnoraId == null || instance == null) {
            return false;
        }
        synchronized (instance) {
            instance.ensureLoaded();
            return instance.contacts.containsKey(contact.solnoraId);
        }
    }

    /** Reads all rows into the cache. */
    public synchronized void loadCards() {
        // Both maps are cleared first, so rows removed from the table since the last load also
        // vanish from the cache.
        this.cards.clear();
        this.contacts.clear();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.helper.getReadableDatabase();
            cursor = db.rawQuery("select solnora_id, name, spell_fullname, first_name_index, first_letter,"
                    + " fiend_type, icon, icon_url from " + TABLE, null);
            while (cursor != null && cursor.moveToNext()) {
                String id = cursor.getString(0);
                // Rows without an id are skipped, since the id is the key of both maps.
                if (id == null) {
                    continue;
                }
                ContactItem contact = new ContactItem();
                contact.solnoraId = id;
                contact.name = cursor.getString(1);
                contact.pinyin = cursor.getString(2);
                contact.shortPinyin = cursor.getString(3);
                contact.relation = cursor.getInt(5);
                this.contacts.put(id, contact);
                ContactSortKey card = toCard(contact);
                // The stored first letter wins over the one toCard derives; only a null column
                // keeps the derived one.
                card.firstLetter = cursor.getString(4) != null ? cursor.getString(4) : card.firstLetter;
                // Avatar data is kept only on the card, never on the ContactItem.
                card.digest = cursor.getBlob(6);
                card.filePath = cursor.getString(7);
                this.cards.put(id, card);
            }
        } catch (Exception e) {
            // no table yet: the store stays empty
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        this.loaded = true;
    }

    /** Empties the cache and the table (logout). */
    public synchronized void clear() {
        this.cards.clear();
        this.contacts.clear();
        try {
            this.helper.getWritableDatabase().delete(TABLE, null, null);
        } catch (Exception e) {
            // nothing stored
        }
        // Marked as loaded so the next read does not query the table that was just emptied.
        this.loaded = true;
    }

    /** Writes every cached card back to the table. */
    public synchronized void flush() {
        for (Iterator it = this.cards.values().iterator(); it.hasNext();) {
            ContactSortKey card = (ContactSortKey) it.next();
            // A card's email holds its solnora id, which is the key into contacts; cards with no
            // contact are skipped.
            ContactItem contact = (ContactItem) this.contacts.get(card.email);
            if (contact != null) {
                // The name and relation set on the card are copied onto the contact before
                // writing, because write takes those columns from the contact.
                contact.name = card.displayName;
                contact.relation = card.rank;
                write(contact, card);
            }
        }
    }

    /** All cards, sorted by first letter. */
    public synchronized ArrayList getAll() {
        ensureLoaded();
        ArrayList list = new ArrayList(this.cards.values());
        Collections.sort(list);
        return list;
    }

    /** The possible friends (relation 2: recommended, or asking), sorted by first letter. */
    public synchronized ArrayList getFriendList() {
        ensureLoaded();
        ArrayList list = new ArrayList();
        for (Iterator it = this.cards.values().iterator(); it.hasNext();) {
            ContactSortKey card = (ContactSortKey) it.next();
            // Only rank 2 is kept, so friends of rank 3 and 4 are left out.
            if (card.rank == 2) {
                list.add(card);
            }
        }
        Collections.sort(list);
        return list;
    }

    public synchronized ContactSortKey getCard(String solnoraId) {
        ensureLoaded();
        // The id is passed through StringUtil.getNodeName before the lookup, whereas getContact
        // uses the id as given.
        return solnoraId == null ? null : (ContactSortKey) this.cards.get(StringUtil.getNodeName(solnoraId));
    }

    public ContactSortKey findCard(String solnoraId) {
        return getCard(solnoraId);
    }

    public ContactSortKey getCardBySolnoraId(String solnoraId) {
        return getCard(solnoraId);
    }

    public ContactSortKey findBySolnoraId(String solnoraId) {
        return getCard(solnoraId);
    }

    public ContactSortKey getSortKey(String solnoraId) {
        return getCard(solnoraId);
    }

    /** The card whose solnora id is the same phone number as number. */
    public synchronized ContactSortKey findByNumber(String number) {
        ensureLoaded();
        if (number == null) {
            return null;
        }
        // An exact key hit avoids the scan. Otherwise each card's id is compared with
        // isSameNumber, and the first match is returned.
        ContactSortKey card = (ContactSortKey) this.cards.get(number);
        if (card != null) {
            return card;
        }
        for (Iterator it = this.cards.values().iterator(); it.hasNext();) {
            card = (ContactSortKey) it.next();
            if (StringUtil.isSameNumber(card.email, number)) {
                return card;
            }
        }
        return null;
    }

    public synchronized ContactItem getContact(String solnoraId) {
        ensureLoaded();
        return solnoraId == null ? null : (ContactItem) this.contacts.get(solnoraId);
    }

    public synchronized void insertContact(ContactItem contact) {
        if (contact == null || contact.solnoraId == null) {
            return;
        }
        ensureLoaded();
        this.contacts.put(contact.solnoraId, contact);
        ContactSortKey card = toCard(contact);
        // ContactItem carries no avatar, so the icon and its url are copied from the card being
        // replaced; without this, an update would erase them.
        ContactSortKey old = (ContactSortKey) this.cards.get(contact.solnoraId);
        if (old != null) {
            card.digest = old.digest;
            card.filePath = old.filePath;
        }
        this.cards.put(contact.solnoraId, card);
        write(contact, card);
    }

    /**
     * Both insert and update go through insertContact, which replaces the row or adds it.
     */
    public void updateContact(ContactItem contact) {
        insertContact(contact);
    }

    public synchronized void deleteContact(ContactItem contact) {
        if (contact == null || contact.solnoraId == null) {
            return;
        }
        // The entry is removed from memory whether or not the delete succeeds.
        this.contacts.remove(contact.solnoraId);
        this.cards.remove(contact.solnoraId);
        try {
            this.helper.getWritableDatabase().delete(TABLE, "solnora_id = ?", new String[] { contact.solnoraId });
        } catch (Exception e) {
            // nothing stored
        }
    }

    /** Stores a card that has no contact yet, as FriendStore does for possible friends. */
    public synchronized void putCard(ContactSortKey card) {
        if (card == null || card.email == null) {
            return;
        }
        ensureLoaded();
        // A card for an unknown id creates a bare contact, so the row can still be written with a
        // contact.
        ContactItem contact = (ContactItem) this.contacts.get(card.email);
        if (contact == null) {
            contact = new ContactItem();
            contact.solnoraId = card.email;
            this.contacts.put(card.email, contact);
        }
        // The contact's name, pinyin and relation follow the card, while shortPinyin keeps its old
        // value.
        contact.name = card.displayName;
        contact.pinyin = card.sortName;
        contact.relation = card.rank;
        this.cards.put(card.email, card);
        write(contact, card);
    }

    private void ensureLoaded() {
        if (!this.loaded) {
            loadCards();
        }
    }

    private static ContactSortKey toCard(ContactItem contact) {
        ContactSortKey card = new ContactSortKey();
        card.email = contact.solnoraId;
        card.userName = contact.solnoraId;
        card.displayName = contact.name;
        card.name = contact.name;
        card.rank = contact.relation;
        // For example, the pinyin "zhangsan" gives the first letter "Z", no pinyin with the name
        // "alice" gives "A", and neither gives "#".
        card.sortName = contact.pinyin != null ? contact.pinyin : "";
        String key = card.sortName.length() > 0 ? card.sortName
                : (contact.name != null ? contact.name : "");
        card.firstLetter = key.length() > 0 ? key.substring(0, 1).toUpperCase() : "#";
        return card;
    }

    /**
     * Every column is taken from the pair, so a field left null on the contact or the card is
     * stored as null.
     */
    private void write(ContactItem contact, ContactSortKey card) {
        ContentValues values = new ContentValues();
        values.put("solnora_id", contact.solnoraId);
        values.put("name", contact.name);
        values.put("spell_fullname", contact.pinyin);
        values.put("first_name_index", contact.shortPinyin);
        values.put("first_letter", card.firstLetter);
        values.put("fiend_type", contact.relation);
        values.put("icon", card.digest);
        values.put("icon_url", card.filePath);
        try {
            SQLiteDatabase db = this.helper.getWritableDatabase();
            // update returns the number of rows changed; 0 means there is no row for this id yet,
            // so one is inserted.
            if (db.update(TABLE, values, "solnora_id = ?", new String[] { contact.solnoraId }) == 0) {
                db.insert(TABLE, null, values);
            }
        } catch (Exception e) {
            // kept in memory only
        }
    }
}
