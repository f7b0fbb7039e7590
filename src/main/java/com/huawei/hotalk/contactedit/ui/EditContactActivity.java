/*
 * Edits one raw contact of the contacts provider, or builds a new one held in an EntityDelta. The
 * AccountType schema comes from the raw contact's account columns and decides which fields the
 * ContactEditorView shows. For a new contact, the editor's handler can still move it to another
 * account, which rebuilds the schema and rebinds the editor. Saving trims empty entries, turns the
 * delta into one batch of provider operations, and then applies any pending group choice. A photo
 * comes from the gallery or the camera, is scaled to PHOTO_SIZE and is handed to the editor.
 */
package com.huawei.hotalk.contactedit.ui;

import android.accounts.Account;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Intents.Insert;
import android.provider.ContactsContract.RawContacts;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.lorvitro.android.util.log.Logger;
import com.solnora.R;
import com.huawei.hotalk.contactedit.ContactUtils;
import com.huawei.hotalk.contactedit.model.AccountType;
import com.huawei.hotalk.contactedit.model.ContactModelListener;
import com.huawei.hotalk.contactedit.model.ContactModelUtils;
import com.huawei.hotalk.contactedit.model.DataKind;
import com.huawei.hotalk.contactedit.model.EntityDelta;
import com.huawei.hotalk.contactedit.model.EntityDelta.ValuesDelta;
import com.huawei.hotalk.contactedit.model.Sources;
import com.huawei.hotalk.contactedit.ui.widget.ContactEditorView;
import com.huawei.hotalk.logic.contact.LocalContactCache;
import com.huawei.hotalk.logic.contact.group.ContactGroupOperator;
import com.huawei.hotalk.logic.model.ContactRecord;
import com.huawei.hotalk.ui.SolnoraActivity;
import com.huawei.hotalk.ui.alertdialog.SolnoraDialogBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Edits one raw contact of the phone's contacts provider, or creates one. ACTION_EDIT carries the
 * contact's uri; otherwise a new contact is made. The Insert extras (name, phone, email and their
 * types) are filled in as new entries. Saving writes the changes back and returns RESULT_OK with
 * the contact's uri; a contact that no longer exists gives result 777.
 */
public class EditContactActivity extends SolnoraActivity implements View.OnClickListener,
	ContactModelListener {

    /**
     * Result for a contact that could not be found.
     */
    static final int RESULT_CONTACT_GONE = 777;

    /**
     * The request code tells onActivityResult whether to decode a gallery uri or read the camera's
     * bitmap extra.
     */
    private static final int PICK_PHOTO_REQUEST = 1;

    private static final int CAMERA_PHOTO_REQUEST = 2;

    /**
     * Width and height of a stored contact photo.
     */
    private static final int PHOTO_SIZE = 96;

    private ContactEditorView editor;
    private View doneButton;
    private EntityDelta entity;
    private AccountType accountType;
    /**
     * The same generator is passed to every bind, both in onCreate and in setAccount.
     */
    private final ViewIdGenerator idGenerator = new ViewIdGenerator();
    /**
     * Takes the account (1000) and group (1001) choices of the editor.
     */
    private final EditContactHandler handler = new EditContactHandler(this);
    /**
     * Decides whether the name extra is used, whether setAccount may change the account, whether
     * an empty save is skipped, and whether the raw contact id comes from the batch result.
     */
    private boolean isInsert;
    /**
     * Stays -1 for a new contact until saveContact looks up the contact of the saved raw contact.
     */
    private long contactId = -1;
    /**
     * Group names chosen in the editor; null while the groups are left as they are.
     */
    private ArrayList pendingGroups;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_contact);

        editor = (ContactEditorView) findViewById(R.id.contact_editor);
        doneButton = findViewById(R.id.edit_done);
        doneButton.setOnClickListener(this);
        findViewById(R.id.edit_revert).setOnClickListener(this);

        Intent intent = getIntent();
        // A new contact is made for any action other than ACTION_EDIT, and also for ACTION_EDIT
        // without a data uri.
        isInsert = !Intent.ACTION_EDIT.equals(intent.getAction()) || intent.getData() == null;
        if (isInsert) {
            ContentValues rawValues = new ContentValues();
            // The null account columns make getAccountType below pick the schema for contacts kept
            // on the phone, until setAccount moves the contact.
            rawValues.putNull(RawContacts.ACCOUNT_NAME);
            rawValues.putNull(RawContacts.ACCOUNT_TYPE);
            entity = new EntityDelta(ValuesDelta.fromAfter(rawValues));
        } else {
            // The uri's last path segment is taken as the contact id.
            contactId = ContentUris.parseId(intent.getData());
            long rawContactId = findRawContactId(contactId);
            // A lookup result of -1 leaves entity null, and the check below handles that case.
            if (rawContactId > 0) {
                entity = EntityDelta.load(getContentResolver(), rawContactId);
            }
            // Ends the screen before anything is bound when no raw contact was found or it could
            // not be loaded.
            if (entity == null) {
                Logger.log("EditContactActivity", "no raw contact for contact " + contactId);
                setResult(RESULT_CONTACT_GONE);
                finish();
                return;
            }
        }
        ValuesDelta rawValues = entity.getValues();
        accountType = Sources.getInstance(appContext).getAccountType(
                rawValues.getAsString(RawContacts.ACCOUNT_TYPE), rawValues.getAsString(RawContacts.ACCOUNT_NAME));
        // Runs after accountType is set, because addEntry looks up each kind in that schema.
        addExtras(intent.getExtras());

        TextView title = (TextView) findViewById(R.id.title_text);
        title.setText(isInsert ? R.string.contact_add_title : R.string.edit_contact);

        // The handler must be set before bind, which hands it to the name editor and the sections.
        editor.setHandler(handler);
        editor.getPhotoEditor().setListener(this);
        editor.bind(entity, accountType, idGenerator);
    }

    /**
     * The first raw contact of the contact that is not deleted, or -1.
     */
    private long findRawContactId(long id) {
        long rawContactId = -1;
        // Ordered by _ID, so the lowest non-deleted raw contact id is the one edited.
        Cursor cursor = getContentResolver().query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID },
                RawContacts.CONTACT_ID + "=? AND " + RawContacts.DELETED + "=0",
                new String[] { String.valueOf(id) }, RawContacts._ID);
        // A null cursor or an empty result leaves -1.
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    rawContactId = cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }
        return rawContactId;
    }

    /**
     * The name goes into a new contact only; phone and email are added as new entries.
     */
    private void addExtras(Bundle extras) {
        if (extras == null) {
            return;
        }
        String name = extras.getString(Insert.NAME);
        // Only a new contact takes the name, so an existing name is never overwritten;
        // ensureKindExists creates the name entry when it is missing, and the name is stored
        // trimmed.
        if (isInsert && ContactUtils.isGraphicText(name)) {
            ContactModelUtils.ensureKindExists(entity, accountType, StructuredName.CONTENT_ITEM_TYPE);
            ValuesDelta nameEntry = entity.getEntry(StructuredName.CONTENT_ITEM_TYPE);
            if (nameEntry != null) {
                nameEntry.put(StructuredName.GIVEN_NAME, name.trim());
            }
        }
        addEntry(extras, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, Insert.PHONE, Phone.TYPE, Insert.PHONE_TYPE);
        addEntry(extras, Email.CONTENT_ITEM_TYPE, Email.DATA, Insert.EMAIL, Email.TYPE, Insert.EMAIL_TYPE);
    }

    private void addEntry(Bundle extras, String mimeType, String column, String key, String typeColumn,
            String typeKey) {
        String value = extras.getString(key);
        DataKind kind = accountType.getKind(mimeType);
        // Nothing is added when the account has no kind for the mime type, when the value is not
        // graphic text, or when canAddEntry refuses another entry of that kind.
        if (kind == null || !ContactUtils.isGraphicText(value) || !ContactModelUtils.canAddEntry(entity, kind)) {
            return;
        }
        ValuesDelta entry = ContactModelUtils.addEntry(entity, kind);
        entry.put(column, value);
        // The type is written only when the extra is present; otherwise the entry keeps the type
        // it had after addEntry.
        if (extras.containsKey(typeKey)) {
            entry.put(typeColumn, extras.getInt(typeKey));
        }
    }

    /**
     * Moves a new contact to the chosen account and shows that account's fields. An existing
     * contact keeps its account.
     */
    final void setAccount(Account account) {
        // Existing contacts, and a null account, leave everything unchanged.
        if (!isInsert || account == null) {
            return;
        }
        ValuesDelta rawValues = entity.getValues();
        rawValues.put(RawContacts.ACCOUNT_NAME, account.name);
        rawValues.put(RawContacts.ACCOUNT_TYPE, account.type);
        // The schema is rebuilt for the new account and the editor rebound, so the fields shown
        // match what that account supports.
        accountType = Sources.getInstance(appContext).getAccountType(account.type, account.name);
        editor.bind(entity, accountType, idGenerator);
    }

    final void setGroups(ArrayList groups) {
        // The list is copied, so later changes to the message's list do not change the choice;
        // null keeps the contact's groups as they are.
        pendingGroups = groups != null ? new ArrayList(groups) : null;
    }

    /**
     * Writes the changes to the contacts provider; runs off the main thread. Returns the contact's
     * uri, or null when nothing was saved.
     */
    final Uri saveContact() {
        // Trimmed first, so entries left empty add no operations to the batch.
        ContactModelUtils.trimEmpty(entity, accountType);
        ArrayList ops = new ArrayList();
        entity.buildDiff(ops);
        // A new contact whose fields were all left empty is not created.
        if (isInsert && ops.size() <= 1) {
            return null;
        }
        // For an existing contact this is the loaded raw contact id; for a new one it is replaced
        // below by the id from the batch result.
        long rawContactId = entity.getValues().getAsLong(RawContacts._ID).longValue();
        // An edit with no changes skips the batch but still looks up the contact id and applies
        // any group choice.
        if (ops.size() > 0) {
            try {
                ContentProviderResult[] results = getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
                if (isInsert) {
                    // The uri of the first result is parsed as the new raw contact's id.
                    rawContactId = ContentUris.parseId(results[0].uri);
                }
            } catch (RemoteException e) {
                Logger.log("EditContactActivity", "save failed: " + e.toString());
                return null;
            } catch (OperationApplicationException e) {
                Logger.log("EditContactActivity", "save failed: " + e.toString());
                return null;
            }
        }
        // The contact id is looked up from the raw contact id, because the uri returned below
        // points at the contact, not the raw contact.
        contactId = ContactUtils.getContactId(getContentResolver(), rawContactId);
        if (pendingGroups != null) {
            ContactRecord record = contactId > 0
                    ? LocalContactCache.getInstance(appContext).findContactById((int) contactId) : null;
            // A contact already in LocalContactCache has its groups synced; otherwise, for example
            // a contact not yet cached, the raw contact id is added to the chosen groups.
            if (record != null) {
                ContactGroupOperator.syncContactGroups(appContext, record, pendingGroups);
            } else {
                ContactGroupOperator.addRawContactToGroups(appContext, (int) rawContactId, pendingGroups);
            }
        }
        return ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
    }

    final void onSaved(Uri contactUri) {
        // Null covers both a failed save and a new contact left empty.
        if (contactUri == null) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().setData(contactUri));
        }
        finish();
    }

    /**
     * 0 picks a picture from the gallery, 1 takes one with the camera.
     */
    final void pickPhoto(int which) {
        Intent intent;
        int requestCode;
        // 0 picks from the gallery; any other value uses the camera.
        if (which == 0) {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            requestCode = PICK_PHOTO_REQUEST;
        } else {
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            requestCode = CAMERA_PHOTO_REQUEST;
        }
        try {
            startActivityForResult(intent, requestCode);
        } catch (android.content.ActivityNotFoundException e) {
            Logger.log("EditContactActivity", "no activity for " + intent.getAction());
        }
    }

    /**
     * Decodes the picture at the uri, sampled down near the photo size; null when it cannot be
     * read.
     */
    private Bitmap decodePhoto(Uri uri) {
        InputStream in = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the picture's size, so the full image is not loaded to
            // pick a sample size.
            options.inJustDecodeBounds = true;
            in = getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            int sample = 1;
            // The sample doubles while both sides would stay at least 96. For 1000x800, sample 1
            // becomes 2, then 4, then 8 (giving 125x100); 1000/16 is 62, so the loop stops at 8.
            while (options.outWidth / (sample * 2) >= PHOTO_SIZE && options.outHeight / (sample * 2) >= PHOTO_SIZE) {
                sample *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            in = getContentResolver().openInputStream(uri);
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            Logger.log("EditContactActivity", "cannot read photo: " + e.toString());
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Logger.log("EditContactActivity", e.toString());
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or a result without data changes nothing.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        Bitmap bitmap = null;
        if (requestCode == PICK_PHOTO_REQUEST && data.getData() != null) {
            bitmap = decodePhoto(data.getData());
        } else if (requestCode == CAMERA_PHOTO_REQUEST && data.getExtras() != null) {
            // The camera returns its picture as a Bitmap in the "data" extra.
            bitmap = (Bitmap) data.getExtras().get("data");
        }
        if (bitmap != null) {
            // Scaled to exactly 96x96, so a picture that is not square is stretched to fit.
            editor.setPhoto(Bitmap.createScaledBitmap(bitmap, PHOTO_SIZE, PHOTO_SIZE, true));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.edit_done:
            // Pressed once; the task finishes the screen.
            doneButton.setEnabled(false);
            new SaveContactTask(this).execute();
            break;
        case R.id.edit_revert:
            // Leaves without saving, and the delta's changes are dropped.
            setResult(RESULT_CANCELED);
            finish();
            break;
        default:
            break;
        }
    }

    @Override
    public void onModelChanged() {
    }

    /**
     * The photo editor reports a click with 1: the user picks a source for the photo.
     */
    @Override
    public void onModelPositionChanged(int start) {
        // Any other value is ignored; the dialog's two items pass the user's choice to
        // PhotoChoiceListener.
        if (start == 1) {
            SolnoraDialogBuilder builder = new SolnoraDialogBuilder(this);
            builder.setTitleRes(R.string.business_choose_pic);
            builder.setItemsList(new CharSequence[] {
                    getString(R.string.business_pic_edit), getString(R.string.business_edit_pic)
            }, new PhotoChoiceListener(this));
            builder.create().show();
        }
    }
}
