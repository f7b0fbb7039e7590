/*
 * Thin singleton over the shared CardStore that keeps no state of its own. add() sets a card's
 * rank to 2 and stores it. find() scans CardStore's friend list for a card whose email equals the
 * given id. remove() deletes the stored contact found by that email.
 */
package com.huawei.hotalk.logic.friend;

import android.content.Context;

import com.huawei.hotalk.logic.card.CardStore;
import com.huawei.hotalk.logic.model.ContactSortKey;

import java.util.ArrayList;

/**
 * The possible friends: the cards of relation 2 in the CardStore. add() stores a card as a
 * possible friend, remove() drops it, find() looks one up by solnora id.
 */
public final class FriendStore {

    private static FriendStore instance;

    private final CardStore cards;

    private FriendStore(Context context) {
        this.cards = CardStore.getInstance(context);
    }

    public static synchronized FriendStore getInstance(Context context) {
        if (instance == null) {
            instance = new FriendStore(context.getApplicationContext());
        }
        return instance;
    }

    public void add(ContactSortKey card) {
        if (card == null) {
            return;
        }
        // This changes the caller's card object itself, not a copy.
        card.rank = 2;
        this.cards.putCard(card);
    }

    public ContactSortKey find(String solnoraId) {
        ArrayList friends = this.cards.getFriendList();
        for (int i = 0; i < friends.size(); i++) {
            ContactSortKey card = (ContactSortKey) friends.get(i);
            // A null id never matches, since equals(null) is false.
            if (card.email != null && card.email.equals(solnoraId)) {
                return card;
            }
        }
        return null;
    }

    public void remove(ContactSortKey card) {
        if (card == null || card.email == null) {
            return;
        }
        this.cards.deleteContact(this.cards.getContact(card.email));
    }
}
