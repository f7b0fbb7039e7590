/*
 * Tests CardStore and FriendStore over the real database helper. All three classes keep a static
 * field named instance, so the @Before step nulls each of them by reflection, and every test gets
 * stores built on its own application context. One test inserts a contact, reloads it, reads it
 * back through several lookups and deletes it. The other adds and removes a possible friend and
 * checks that CardStore's friend list follows.
 */
package com.huawei.hotalk.logic.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.huawei.hotalk.logic.friend.FriendStore;
import com.huawei.hotalk.logic.model.ContactItem;
import com.huawei.hotalk.logic.model.ContactSortKey;
import com.huawei.hotalk.server.db.SolnoraDatabaseHelper;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The roster cards are kept in table_friend and survive a reload; possible friends too. */
@RunWith(RobolectricTestRunner.class)
public class CardStoreTest {

    private Context context;

    @Before
    public void freshSingletons() throws Exception {
        // Without this, the singletons would carry the previous test's context and cached rows
        // into this one.
        clear(SolnoraDatabaseHelper.class, "instance");
        clear(CardStore.class, "instance");
        clear(FriendStore.class, "instance");
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * getDeclaredField throws NoSuchFieldException when the class has no field of that name.
     * set(null, null) works only because the field is static.
     */
    private static void clear(Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    @Test
    public void contactsAreStoredAndReadBack() {
        CardStore store = CardStore.getInstance(context);
        ContactItem contact = new ContactItem();
        contact.solnoraId = "13800138000";
        contact.name = "Alice";
        contact.pinyin = "alice";
        contact.shortPinyin = "a";
        contact.relation = 2;
        // The static exists check is made before and after the insert, so it has to reflect the
        // table rather than the object itself.
        assertFalse(CardStore.exists(contact));
        store.insertContact(contact);
        assertTrue(CardStore.exists(contact));

        // The reads after this come from the reloaded cards, not from the object that was
        // inserted.
        store.loadCards();
        ContactItem stored = store.getContact("13800138000");
        assertNotNull(stored);
        assertEquals("Alice", stored.name);
        assertEquals(2, stored.relation);
        // The card is keyed by the id with "@im.example" appended.
        ContactSortKey card = store.getCard("13800138000@im.example");
        assertEquals("Alice", card.displayName);
        // firstLetter is the upper-case initial: "Alice" gives "A".
        assertEquals("A", card.firstLetter);
        // The number lookup ignores the "+86" prefix and spaces: "+86 138 0013 8000" finds the
        // card for 13800138000.
        assertEquals(card, store.findByNumber("+86 138 0013 8000"));
        assertEquals(1, store.getAll().size());

        store.deleteContact(stored);
        store.loadCards();
        assertNull(store.getContact("13800138000"));
    }

    @Test
    public void possibleFriendsAreAddedFoundAndRemoved() {
        ContactSortKey card = new ContactSortKey();
        card.email = "13900139000";
        card.displayName = "Bob";
        FriendStore friends = FriendStore.getInstance(context);
        friends.add(card);
        // A friend added through FriendStore shows up in CardStore's friend list.
        assertEquals(1, CardStore.getInstance(context).getFriendList().size());
        assertEquals("Bob", friends.find("13900139000").displayName);
        friends.remove(card);
        assertNull(friends.find("13900139000"));
        assertEquals(0, CardStore.getInstance(context).getFriendList().size());
    }
}
