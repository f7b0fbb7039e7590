/*
 * Robolectric test of editing the logged-in user's own card: it logs in, opens the card from
 * Settings, changes two fields and the photo, then reads the stored vCard back as another user.
 * edit() and saved() use card.uploadDialog as the save signal. saved() waits until that dialog
 * exists and is hidden, then sets it to null, so the next save and the unchanged-field check start
 * from null.
 */
package com.huawei.hotalk.ui.homepage.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.ui.homepage.JobSession;
import com.huawei.hotalk.ui.system.SettingsActivity;
import com.solnora.R;
import com.welvelix.org.jivesoftware.smackx.packet.VCard;

import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** My own card, from Settings "my card": fields and a gallery photo saved as a vCard on the chat server. */
@RunWith(RobolectricTestRunner.class)
public class BusinessCardJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void end() {
        JobSession.logout();
    }

    /** Types the text into the field dialog the row opens and presses OK; waits for the save to end. */
    private static void edit(final BusinessCardActivity card, int row, String text) throws Exception {
        // The row click opens an input dialog, taken as the latest one shown.
        card.findViewById(row).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.bcard_input_editview)).setText(text);
        dialog.findViewById(R.id.button1).performClick();
        saved(card);
    }

    private static void saved(final BusinessCardActivity card) throws Exception {
        JobSession.waitUntil("the card saved", new JobSession.Condition() {
            public boolean holds() {
                return card.uploadDialog != null && !card.uploadDialog.isShowing();
            }
        });
        card.uploadDialog = null;
    }

    @Test
    public void myCardIsEditedAndSavedOnTheChatServer() throws Exception {
        JobSession.login("13800000031");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.my_card).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(BusinessCardActivity.class.getName(), next.getComponent().getClassName());
        // The card is built from the intent Settings started, so it gets that intent's extras.
        BusinessCardActivity card = Robolectric.buildActivity(BusinessCardActivity.class, next).setup().get();

        edit(card, R.id.bcard_name_input_layout, "Lan");
        edit(card, R.id.bcard_address_layout, "Hangzhou");
        assertEquals("Lan", ((TextView) card.findViewById(R.id.bcard_name_edit_txt)).getText().toString());
        assertEquals("Hangzhou", ((TextView) card.findViewById(R.id.bcard_address_edit_txt)).getText().toString());
        // The address is also held in GlobalState.selfProfile.locality.
        assertEquals("Hangzhou", GlobalState.selfProfile.locality);
        // an unchanged field sends nothing
        card.findViewById(R.id.bcard_address_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        assertEquals(null, card.uploadDialog);

        // a photo from the gallery: the picker crops the image into the file the card names
        card.findViewById(R.id.bcard_head_img).performClick();
        ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.ListDialog_Listview);
        shadowOf(items).populateItems();
        items.performItemClick(items.getChildAt(1), 1, 1);
        Intent pick = shadowOf(card).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
        // The test writes a 48x48 RGB JPEG into card.photoFile, creating its folder first, because
        // the card reads the cropped image from that file. RESULT_OK with an empty intent then
        // starts the upload.
        card.photoFile.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB), "jpg", card.photoFile);
        shadowOf(card).receiveResult(pick, Activity.RESULT_OK, new Intent());
        saved(card);

        // what the chat server keeps, as another user reads it
        VCard stored = JobSession.cardOnServer("13800000032");
        assertEquals("Lan", stored.getNickName());
        assertEquals("Hangzhou", stored.getAddressFieldHome("LOCALITY"));
        assertNotNull(stored.getAvatar());
    }
}
