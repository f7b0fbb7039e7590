package com.huawei.hotalk.ui.homepage.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.huawei.hotalk.logic.model.ContactRecord;
import com.huawei.hotalk.ui.homepage.card.ContactCardActivity;
import com.huawei.hotalk.ui.homepage.JobSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The contacts tab and its pickers. */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest {

    /** A contact as the phone's own contacts app would leave it. */
    static long addContact(ContentResolver cr, String name, String phone) {
        Uri raw = cr.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues());
        long id = Long.parseLong(raw.getLastPathSegment());
        ContentValues v = new ContentValues();
        v.put("raw_contact_id", id);
        v.put("mimetype", ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        v.put("data1", name);
        cr.insert(ContactsContract.Data.CONTENT_URI, v);
        v.put("mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        v.put("data1", phone);
        cr.insert(ContactsContract.Data.CONTENT_URI, v);
        return id;
    }

    private static ContactsActivity open(Application app) throws Exception {
        final ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        JobSession.waitUntil("the phone book loaded", new JobSession.Condition() {
            public boolean holds() {
                return contacts.contactData != null && contacts.contactsAdapter.getCount() > 0;
            }
        });
        return contacts;
    }

    // J15: the tab lists the phone book's contacts with numbers, sorted; the search narrows it.
    @Test
    public void listsAndFiltersThePhoneBook() throws Exception {
        Application app = JobSession.phoneBook();
        addContact(app.getContentResolver(), "Zhou Jie", "13900000002");
        addContact(app.getContentResolver(), "Li Lei", "13900000001");
        JobSession.start();
        ContactsActivity contacts = open(app);
        assertEquals(2, contacts.contactsAdapter.getCount());
        assertEquals("Li Lei", ((ContactRecord) contacts.contactsAdapter.getItem(0)).nickname);
        contacts.searchEdit.setText("zhou");
        JobSession.idle();
        assertEquals(1, contacts.contactsAdapter.getCount());
        assertEquals("Zhou Jie", ((ContactRecord) contacts.contactsAdapter.getItem(0)).nickname);
        assertTrue(JobSession.shows(contacts.contactListView, "Zhou Jie"));
    }

    // J19: a tap on a contact opens its card with the name and the number from the phone book.
    @Test
    public void contactOpensItsCard() throws Exception {
        Application app = JobSession.phoneBook();
        addContact(app.getContentResolver(), "Li Lei", "13900000001");
        JobSession.start();
        ContactsActivity contacts = open(app);
        ListView list = contacts.contactListView;
        list.performItemClick(null, 1, list.getItemIdAtPosition(1));
        Intent card = shadowOf(contacts).getNextStartedActivity();
        assertEquals(ContactCardActivity.class.getName(), card.getComponent().getClassName());
        ContactCardActivity shown = Robolectric.buildActivity(ContactCardActivity.class, card).setup().get();
        JobSession.idle();
        View window = shown.getWindow().getDecorView();
        assertTrue(JobSession.shows(window, "Li Lei"));
        assertTrue(JobSession.shows(window, "13900000001"));
    }

    // J16: the vCard picker returns the tapped contact's name and numbers to the screen that asked.
    @Test
    public void vcardPickerReturnsTheContact() throws Exception {
        Application app = JobSession.phoneBook();
        addContact(app.getContentResolver(), "Li Lei", "13900000001");
        JobSession.start();
        Intent pick = new Intent(app, ContactsActivity.class).putExtra("come_page", "singleChatSendVcard");
        final ContactsActivity picker = Robolectric.buildActivity(ContactsActivity.class, pick).setup().get();
        JobSession.waitUntil("the phone book loaded", new JobSession.Condition() {
            public boolean holds() {
                return picker.contactsAdapter.getCount() > 0;
            }
        });
        picker.contactListView.performItemClick(null, 1, picker.contactListView.getItemIdAtPosition(1));
        assertTrue(picker.isFinishing());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals("Li Lei", result.getStringExtra("name"));
        assertEquals("13900000001", result.getStringArrayListExtra("phones").get(0));
    }
}
