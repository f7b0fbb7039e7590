/*
 * Drives two contact-creation flows through Robolectric-built activities and then reads the rows
 * they leave in the contacts provider. In the first flow, AddContactActivity receives a phone
 * extra, and the intent it starts is replayed into EditContactActivity, where a name is typed and
 * saved. In the second, the contacts screen's add button opens an empty editor, and the test fills
 * a name and number and picks a label from the label dialog. Each save is awaited by polling the
 * editor's isFinishing before the provider is queried. shownInput locates the number field by its
 * hint.
 */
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.huawei.hotalk.contactedit.ui.widget.KindSectionView;
import com.huawei.hotalk.ui.homepage.JobSession;
import com.huawei.hotalk.ui.homepage.friend.ContactsActivity;
import com.solnora.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Adding a contact, or saving a number from a chat, writes the contacts provider. */
@RunWith(RobolectricTestRunner.class)
public class EditContactJobsTest {

    // "save number" opens AddContactActivity with the number; "new contact" opens the editor with it
    // filled in; the typed name and the number are written as one new contact. The contacts tab's "+"
    // opens an empty editor: a typed name and number, labelled "Home" in the row's label list, are
    // saved as another.
    @Test
    public void savingANumberWritesANewContact() throws Exception {
        Application app = JobSession.start();
        Intent save = new Intent(app, AddContactActivity.class);
        save.putExtra(ContactsContract.Intents.Insert.PHONE, "13812345678");
        // setup() takes the activity through create, start and resume to a visible state, so its
        // views can be clicked.
        AddContactActivity add = Robolectric.buildActivity(AddContactActivity.class, save).setup().get();
        add.findViewById(R.id.insert_contact).performClick();
        // This is only the intent the click asked to start; building the editor from it hands the
        // editor the same extras, including the number.
        Intent insert = shadowOf(add).getNextStartedActivity();
        assertEquals(EditContactActivity.class.getName(), insert.getComponent().getClassName());

        final EditContactActivity editor = Robolectric.buildActivity(EditContactActivity.class, insert).setup().get();
        ((EditText) editor.findViewById(R.id.edit_contact_fullnamelabel)).setText("Lily");
        // The editor finishing is taken as the sign that the save completed, so the provider is
        // read only after the wait below.
        editor.findViewById(R.id.edit_done).performClick();
        JobSession.waitUntil("the contact saved", new JobSession.Condition() {
            public boolean holds() {
                return editor.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // data1 holds the number on a phone data row; with no selection, the first row read is
        // expected to be the contact just written.
        Cursor c = app.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[] {"display_name", "data1"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("Lily", c.getString(0));
        assertEquals("13812345678", c.getString(1));
        c.close();

        ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        // isShown is true only when the button and all its ancestors are visible, so the screen is
        // settled first.
        JobSession.idle();
        View plus = contacts.findViewById(R.id.contact_list_title_add);
        assertTrue(plus.isShown());
        plus.performClick();
        final EditContactActivity blank = Robolectric.buildActivity(EditContactActivity.class,
                shadowOf(contacts).getNextStartedActivity()).setup().get();
        ((EditText) blank.findViewById(R.id.edit_contact_fullnamelabel)).setText("Tom");
        // The hint is resolved from the editor's own resources, so it matches the text the field
        // actually shows.
        View row = shownInput(blank.getWindow().getDecorView(), blank.getString(R.string.edit_contact_phone_hint));
        ((EditText) row).setText("13987654321");
        // The row's label button lives in the enclosing KindSectionView, not in the input, so the
        // walk climbs parents until it reaches one.
        while (!(row instanceof KindSectionView)) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.label).performClick();
        // Item 1 is the second entry in the label list; the final assertion expects it to be the
        // Home type.
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.ListDialog_Listview)).performItemClick(1);
        JobSession.idle();
        blank.findViewById(R.id.edit_done).performClick();
        JobSession.waitUntil("the typed contact saved", new JobSession.Condition() {
            public boolean holds() {
                return blank.isFinishing();
            }
        });
        // the field formats the typed number as the locale writes it
        c = app.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[] {"data1", "data2"}, "display_name = ?", new String[] {"Tom"}, null);
        assertTrue(c.moveToFirst());
        // Stripping non-digits turns a formatted value such as "139 8765 4321" back into
        // "13987654321".
        assertEquals("13987654321", c.getString(0).replaceAll("\\D", ""));
        assertEquals(ContactsContract.CommonDataKinds.Phone.TYPE_HOME, c.getInt(1));
        c.close();
    }

    /** The shown input of the editor's section with that hint. */
    private static EditText shownInput(View v, String hint) {
        // getHint returns a CharSequence that may be null; String.valueOf makes that "null", which
        // never equals a real hint. Hidden fields are skipped even when their hint matches.
        if (v instanceof EditText && v.isShown() && hint.equals(String.valueOf(((EditText) v).getHint()))) {
            return (EditText) v;
        }
        // For a non-ViewGroup the loop never runs. The search is depth-first, and the first match
        // in child order wins.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText found = shownInput(((ViewGroup) v).getChildAt(i), hint);
            if (found != null) {
                return found;
            }
        }
        // null means no shown field in this subtree carries the hint.
        return null;
    }
}
