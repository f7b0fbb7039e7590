package com.huawei.hotalk.contactedit.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.widget.EditText;

import com.huawei.hotalk.ui.homepage.JobSession;
import com.solnora.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Adding a contact, or saving a number from a chat, writes the contacts provider. */
@RunWith(RobolectricTestRunner.class)
public class EditContactJobsTest {

    // J18: "save number" opens AddContactActivity with the number; "new contact" opens the editor with it
    // filled in; the typed name and the number are written as one new contact.
    @Test
    public void savingANumberWritesANewContact() throws Exception {
        Application app = JobSession.start();
        Intent save = new Intent(app, AddContactActivity.class);
        save.putExtra(ContactsContract.Intents.Insert.PHONE, "13812345678");
        AddContactActivity add = Robolectric.buildActivity(AddContactActivity.class, save).setup().get();
        add.findViewById(R.id.insert_contact).performClick();
        Intent insert = shadowOf(add).getNextStartedActivity();
        assertEquals(EditContactActivity.class.getName(), insert.getComponent().getClassName());

        final EditContactActivity editor = Robolectric.buildActivity(EditContactActivity.class, insert).setup().get();
        ((EditText) editor.findViewById(R.id.edit_contact_fullnamelabel)).setText("Lily");
        editor.findViewById(R.id.edit_done).performClick();
        JobSession.waitUntil("the contact saved", new JobSession.Condition() {
            public boolean holds() {
                return editor.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Cursor c = app.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[] {"display_name", "data1"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("Lily", c.getString(0));
        assertEquals("13812345678", c.getString(1));
        c.close();
    }
}
