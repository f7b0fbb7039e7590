/*
 * Drives the friend-finding screens end to end under Robolectric. Tests register other users as
 * separate XMPP connections through JobSession, log in or start a session, build an activity,
 * click its views and check the Intent each click starts, then build the next activity from that
 * Intent. Results that come from the chat server or a background load are awaited with
 * JobSession.waitUntil rather than asserted at once. Peers are created before the login so the
 * search or the phone-book upload can find them, and they are disconnected at the end of the test
 * that made them. Every test ends with a logout.
 */
package com.huawei.hotalk.ui.homepage.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.contactedit.ui.AddContactActivity;
import com.huawei.hotalk.contactedit.ui.EditContactActivity;
import com.huawei.hotalk.logic.broadcast.ChatManager;
import com.huawei.hotalk.logic.model.ContactItem;
import com.huawei.hotalk.logic.model.ContactSortKey;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.settings.XmppConnectionManager;
import com.huawei.hotalk.ui.chat.RecommendFriendActivity;
import com.huawei.hotalk.ui.chat.singleChat.SingleChatActivity;
import com.huawei.hotalk.ui.homepage.JobSession;
import com.huawei.hotalk.ui.homepage.card.ContactCardActivity;
import com.huawei.hotalk.ui.homepage.chatlog.ChatLogsActivity;
import com.huawei.hotalk.ui.message.NewMessageActivity;
import com.huawei.hotalk.ui.message.RecipientItem;
import com.solnora.R;
import com.welvelix.com.solnora.packet.ContactInfo;
import com.welvelix.org.jivesoftware.smack.PacketCollector;
import com.welvelix.org.jivesoftware.smack.XMPPConnection;
import com.welvelix.org.jivesoftware.smack.filter.PacketIDFilter;
import com.welvelix.org.jivesoftware.smack.packet.IQ;
import com.welvelix.org.jivesoftware.smackx.packet.VCard;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Contact card actions, finding friends and recommended friends, with the chat stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FriendsJobsTest {

    /**
     * Runs after every test, so a login made by one test does not carry into the next.
     */
    @After
    public void logout() {
        JobSession.logout();
    }

    // The find-friends tab opens the search; four digits of a number (the search starts at
    // exactly four) find the registered user, a tap opens the chat; digits nobody has: not found.
    @Test
    public void searchFindsAUserByNumber() throws Exception {
        // The peer is registered before this user logs in, so it already exists on the server when
        // the search runs.
        XMPPConnection peer = JobSession.peer("13900000002");
        JobSession.login("13900000001");
        FindFriendActivity find = Robolectric.buildActivity(FindFriendActivity.class).setup().get();
        // The findfriend control only starts SearchFriendActivity, so the search screen is built
        // separately from the recorded Intent.
        find.findViewById(R.id.findfriend).performClick();
        Intent next = shadowOf(find).getNextStartedActivity();
        assertEquals(SearchFriendActivity.class.getName(), next.getComponent().getClassName());
        final SearchFriendActivity search = Robolectric.buildActivity(SearchFriendActivity.class, next).setup().get();
        // Setting the text is enough to start the lookup, with no button press; the query is the
        // peer's last four digits.
        search.searchInput.setText("0002");
        // The result comes back from the server asynchronously, so the adapter is polled until it
        // holds at least one row.
        JobSession.waitUntil("the search result", new JobSession.Condition() {
            public boolean holds() {
                return search.adapter.getCount() > 0;
            }
        });
        ContactInfo found = (ContactInfo) search.contacts.get(0);
        assertEquals("13900000002", found.phone());
        assertTrue(JobSession.shows(search.resultList, "13900000002"));
        // Position 1 is clicked, yet the chat is checked against contacts.get(0), so the test
        // expects list positions to run one ahead of the contacts list.
        search.resultList.performItemClick(null, 1, search.resultList.getItemIdAtPosition(1));
        Intent chat = shadowOf(search).getNextStartedActivity();
        assertEquals(SingleChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat gets only the part of the JID before "@", so "name@host" is passed as "name".
        assertEquals(found.jid().split("@")[0], chat.getStringExtra("solnora_id"));
        // four digits nobody's number holds: the not-found notice
        search.searchInput.setText("9999");
        JobSession.waitUntil("the not-found notice", new JobSession.Condition() {
            public boolean holds() {
                // getLatestDialog is null until a dialog has been shown, and the earlier dialog
                // may still be the latest, so the check also requires it to be showing and to
                // contain the not-found text.
                Dialog shown = ShadowDialog.getLatestDialog();
                return shown != null && shown.isShowing() && JobSession.shows(shown.getWindow().getDecorView(),
                        search.getString(R.string.str_friend_not_found));
            }
        });
        // Only the peer is disconnected here; the logged-in user is closed by the logout after the
        // test.
        peer.disconnect(null);
    }

    // A phone-book contact's card: call, chat, invite by SMS, send the vCard, edit, delete.
    @Test
    public void cardActions() throws Exception {
        // The contact is written through this application's content resolver, so the contacts
        // screen reads it back.
        Application app = JobSession.phoneBook();
        long id = JobSession.addContact(app.getContentResolver(), "Li Lei", "13900000001");
        // Starts the session without a login, since this test uses only the phone book.
        JobSession.start();
        ContactsActivity contacts = ContactsJobsTest.open(app);
        // Position 1 opens the only contact, the same offset used for the other lists here.
        contacts.contactListView.performItemClick(null, 1, contacts.contactListView.getItemIdAtPosition(1));
        Intent opened = shadowOf(contacts).getNextStartedActivity();
        ContactCardActivity card = Robolectric.buildActivity(ContactCardActivity.class, opened).setup().get();
        // Lets the card's loading finish before its layout is read.
        JobSession.idle();
        // The first child of the card layout is the number row; clicking it places the call.
        View number = ((ViewGroup) card.findViewById(R.id.contactcardlayout)).getChildAt(0);
        number.performClick();
        Intent call = shadowOf(card).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13900000001", call.getDataString());
        // The send-message control sits inside that number row, not on the card itself.
        number.findViewById(R.id.contactcard_sendmessage).performClick();
        Intent chat = shadowOf(card).getNextStartedActivity();
        assertEquals(SingleChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("13900000001", chat.getStringExtra("phone"));
        card.findViewById(R.id.contactcard_invite).performClick();
        Intent invite = shadowOf(card).getNextStartedActivity();
        assertEquals(NewMessageActivity.class.getName(), invite.getComponent().getClassName());
        assertEquals("13900000001", invite.getStringExtra("message_number"));
        assertEquals(app.getString(R.string.invite_firend_message), invite.getStringExtra("forward_text"));
        // Menu item 1 sends the contact as a vCard through a new message, with the name and phone
        // list as extras.
        shadowOf(card).clickMenuItem(1);
        Intent vcard = shadowOf(card).getNextStartedActivity();
        assertEquals(NewMessageActivity.class.getName(), vcard.getComponent().getClassName());
        assertEquals("Li Lei", vcard.getStringExtra("name"));
        assertEquals("13900000001", vcard.getStringArrayListExtra("phones").get(0));
        card.findViewById(R.id.contactcard_edit).performClick();
        Intent edit = shadowOf(card).getNextStartedActivity();
        assertEquals(EditContactActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id), edit.getData());
        // Menu item 2 deletes; the delete only happens after the dialog's confirm button is
        // clicked.
        shadowOf(card).clickMenuItem(2);
        ContactsJobsTest.latestDialog().findViewById(R.id.button1).performClick();
        assertTrue(card.isFinishing());
        Cursor left = app.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        // Only one contact was added, so an empty query proves the card removed it.
        assertEquals(0, left.getCount());
        left.close();
    }

    // A found user's card (search avatar): "add" puts the user on the roster at the chat server.
    @Test
    public void cardAddsAFriend() throws Exception {
        // Uses different numbers from the other tests so their searches find only their own peer.
        XMPPConnection peer = JobSession.peer("13900000003");
        JobSession.login("13900000004");
        final SearchFriendActivity search = Robolectric.buildActivity(SearchFriendActivity.class).setup().get();
        search.searchInput.setText("0003");
        JobSession.waitUntil("the search result", new JobSession.Condition() {
            public boolean holds() {
                return search.adapter.getCount() > 0;
            }
        });
        final String jid = ((ContactInfo) search.contacts.get(0)).jid();
        // Builds the first row straight from the adapter to reach its avatar, which is the control
        // that opens the card.
        View row = search.adapter.getView(0, null, search.resultList);
        row.findViewById(R.id.search_friend_iamge).performClick();
        Intent opened = shadowOf(search).getNextStartedActivity();
        // The card takes the JID's local part under "solnoraId", while the chat intents use
        // "solnora_id".
        assertEquals(jid.split("@")[0], opened.getStringExtra("solnoraId"));
        final ContactCardActivity card = Robolectric.buildActivity(ContactCardActivity.class, opened).setup().get();
        // The card loads the user's details after it is created; the add control only becomes
        // visible once that is done.
        JobSession.waitUntil("the card loaded", new JobSession.Condition() {
            public boolean holds() {
                return card.findViewById(R.id.contactcard_add).getVisibility() == View.VISIBLE;
            }
        });
        // The click goes to the title's add control, and no dialog is confirmed here.
        card.findViewById(R.id.contact_list_title_add).performClick();
        // The roster entry appears only after the server answers, so the roster is polled by the
        // full JID.
        JobSession.waitUntil("the roster entry", new JobSession.Condition() {
            public boolean holds() {
                return XmppConnectionManager.getInstance().getConnection().getRosterEx().getEntry(jid) != null;
            }
        });
        peer.disconnect(null);
    }

    // "add" on a found user's card, confirmed, opens the phone book's add-contact screen
    // (the user has no email).
    @Test
    public void cardAddOpensTheAddContactScreen() throws Exception {
        XMPPConnection peer = JobSession.peer("13900000011");
        JobSession.login("13900000012");
        final SearchFriendActivity search = Robolectric.buildActivity(SearchFriendActivity.class).setup().get();
        search.searchInput.setText("0011");
        JobSession.waitUntil("the search result", new JobSession.Condition() {
            public boolean holds() {
                return search.adapter.getCount() > 0;
            }
        });
        View row = search.adapter.getView(0, null, search.resultList);
        row.findViewById(R.id.search_friend_iamge).performClick();
        Intent opened = shadowOf(search).getNextStartedActivity();
        final ContactCardActivity card = Robolectric.buildActivity(ContactCardActivity.class, opened).setup().get();
        JobSession.waitUntil("the card loaded", new JobSession.Condition() {
            public boolean holds() {
                return card.findViewById(R.id.contactcard_add).getVisibility() == View.VISIBLE;
            }
        });
        // The same add click as above, but here the dialog it shows is confirmed.
        card.findViewById(R.id.contact_list_title_add).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        // The add-contact screen is started for a result, so it is read from the for-result record
        // rather than getNextStartedActivity.
        Intent add = shadowOf(card).getNextStartedActivityForResult().intent;
        assertEquals(AddContactActivity.class.getName(), add.getComponent().getClassName());
        peer.disconnect(null);
    }

    /** A registered user who named himself in his card. */
    private static XMPPConnection peer(String mobile, String nickname) throws Exception {
        // Sets the peer's vCard nickname so recommendation lists show a name instead of a number.
        XMPPConnection peer = JobSession.peer(mobile);
        VCard card = new VCard();
        card.setType(IQ.Type.SET);
        card.setNickName(nickname);
        // The collector is created before the packet is sent so the server's reply, matched by
        // packet ID, cannot arrive unseen.
        PacketCollector collector = peer.createPacketCollector(new PacketIDFilter(card.getPacketID()));
        peer.sendPacket(card);
        // nextResult waits at most 5000 ms and returns null on timeout, which fails the test.
        assertNotNull(collector.nextResult(5000));
        collector.cancel();
        return peer;
    }

    /** Two users of the phone book are registered; its upload at login brings their recommendations. */
    private static XMPPConnection[] recommended(final Context context) throws Exception {
        // Both peers must exist with their nicknames before the login, or the upload would find no
        // registered numbers.
        XMPPConnection[] peers = {peer("13900000005", "Wang Wu"), peer("13900000007", "Zhao Liu")};
        // The phone-book entries use the peers' numbers; the logged-in user, 13900000006, is not
        // among them.
        JobSession.addContact(context.getContentResolver(), "Wang Wu", "13900000005");
        JobSession.addContact(context.getContentResolver(), "Zhao Liu", "13900000007");
        JobSession.login("13900000006");
        // Each recommendation is stored as a conversation in ChatManager, so two conversations
        // mean both peers were matched.
        JobSession.waitUntil("the recommendations", new JobSession.Condition() {
            public boolean holds() {
                return ChatManager.getInstance(context).getConversations().size() == 2;
            }
        });
        return peers;
    }

    // The may-know list holds the recommended users; a tap opens the chat.
    @Test
    public void mayKnowListsTheRecommended() throws Exception {
        Application app = JobSession.phoneBook();
        XMPPConnection[] peers = recommended(app);
        FindFriendActivity find = Robolectric.buildActivity(FindFriendActivity.class).setup().get();
        // The probable control opens the may-know screen, which is built from the recorded Intent.
        find.findViewById(R.id.probable).performClick();
        Intent next = shadowOf(find).getNextStartedActivity();
        assertEquals(MaybeFriendActivity.class.getName(), next.getComponent().getClassName());
        final MaybeFriendActivity maybe = Robolectric.buildActivity(MaybeFriendActivity.class, next).setup().get();
        JobSession.waitUntil("the may-know list", new JobSession.Condition() {
            public boolean holds() {
                // The list is filled asynchronously and must reach exactly the two recommended
                // peers.
                return maybe.adapter.getCount() == 2;
            }
        });
        ListView list = (ListView) maybe.findViewById(R.id.mlistview);
        // Creates the row views so the names can be found and getChildAt returns a view.
        shadowOf(list).populateItems();
        assertTrue(JobSession.shows(list, "Wang Wu"));
        assertTrue(JobSession.shows(list, "Zhao Liu"));
        // Unlike the search list, position 0 here matches friendList.get(0).
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        Intent chat = shadowOf(maybe).getNextStartedActivity();
        assertEquals(SingleChatActivity.class.getName(), chat.getComponent().getClassName());
        // The ContactSortKey's email field holds the id passed to the chat.
        assertEquals(((ContactSortKey) maybe.friendList.get(0)).email, chat.getStringExtra("solnora_id"));
        peers[0].disconnect(null);
        peers[1].disconnect(null);
    }

    // Invite: the picked phone-book contacts get the invitation SMS in a new message.
    @Test
    public void inviteWritesTheInvitation() throws Exception {
        Application app = JobSession.phoneBook();
        JobSession.addContact(app.getContentResolver(), "Li Lei", "13900000001");
        JobSession.start();
        FindFriendActivity find = Robolectric.buildActivity(FindFriendActivity.class).setup().get();
        // The invite control opens ContactsActivity as a picker rather than a plain contact list.
        find.findViewById(R.id.invite).performClick();
        Intent next = shadowOf(find).getNextStartedActivity();
        final ContactsActivity picker = Robolectric.buildActivity(ContactsActivity.class, next).setup().get();
        JobSession.waitUntil("the phone book loaded", new JobSession.Condition() {
            public boolean holds() {
                // The phone book loads in the background, so the adapter is polled until it has
                // rows.
                return picker.contactsAdapter.getCount() > 0;
            }
        });
        picker.contactListView.performItemClick(null, 1, picker.contactListView.getItemIdAtPosition(1));
        // Confirms the selection; the new message gets the invitation text as sms_body.
        picker.findViewById(R.id.selected_ok).performClick();
        Intent message = shadowOf(picker).getNextStartedActivity();
        assertEquals(NewMessageActivity.class.getName(), message.getComponent().getClassName());
        assertEquals(app.getString(R.string.invite_firend_message), message.getStringExtra("sms_body"));
        // The picked recipients are passed through the static GlobalState.pendingList, not through
        // the Intent.
        assertEquals("13900000001", ((RecipientItem) GlobalState.pendingList.get(0)).phone);
    }

    // Chat log row 3 opens the recommendations; a tap opens the chat, a long press deletes one,
    // the menu clears the rest.
    @Test
    public void recommendedFriends() throws Exception {
        Application app = JobSession.phoneBook();
        XMPPConnection[] peers = recommended(app);
        ChatLogsActivity logs = Robolectric.buildActivity(ChatLogsActivity.class).setup().get();
        JobSession.idle();
        ListView rows = (ListView) logs.findViewById(R.id.chatlogs_list);
        // Stays -1 if no row has sort order 3; the loop keeps the last matching row.
        int row = -1;
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (((ContactItem) rows.getAdapter().getItem(i)).sortOrder == 3) {
                row = i;
            }
        }
        // Creates the row views so getChildAt can supply the clicked view.
        shadowOf(rows).populateItems();
        rows.performItemClick(rows.getChildAt(row), row, row);
        Intent opened = shadowOf(logs).getNextStartedActivity();
        assertEquals(RecommendFriendActivity.class.getName(), opened.getComponent().getClassName());
        RecommendFriendActivity recommend = Robolectric.buildActivity(RecommendFriendActivity.class, opened).setup().get();
        JobSession.idle();
        ListView list = (ListView) recommend.findViewById(R.id.recommend_friend_list);
        // The two recommendations made by recommended() appear as two rows.
        assertEquals(2, list.getAdapter().getCount());
        shadowOf(list).populateItems();
        assertTrue(JobSession.shows(list, "Wang Wu"));
        // Keeps the first row's sender to check both the chat target and which recommendation
        // survives the delete.
        String first = ((MessageItem) list.getAdapter().getItem(0)).sender;
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent chat = shadowOf(recommend).getNextStartedActivity();
        assertEquals(SingleChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(first, chat.getStringExtra("solnora_id"));

        // Calls the long-click listener directly to open the item menu for the first row.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        ListView items = (ListView) ContactsJobsTest.latestDialog().findViewById(R.id.ListDialog_Listview);
        // The first item of the dialog's list deletes the recommendation.
        shadowOf(items).performItemClick(0);
        JobSession.idle();
        // Deleting one row removes it from both the adapter and ChatManager, and the remaining
        // conversation belongs to the other peer.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, ChatManager.getInstance(app).getConversations().size());
        assertTrue(!first.equals(((MessageItem) ChatManager.getInstance(app).getConversations().get(0)).sender));
        // Menu item 1 clears every remaining recommendation, leaving both the list and ChatManager
        // empty.
        shadowOf(recommend).clickMenuItem(1);
        JobSession.idle();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, ChatManager.getInstance(app).getConversations().size());
        peers[0].disconnect(null);
        peers[1].disconnect(null);
    }
}
