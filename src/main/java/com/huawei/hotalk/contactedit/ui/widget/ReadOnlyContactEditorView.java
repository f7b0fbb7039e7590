/*
 * Read-only contact card that shows the photo, the display name, a warning naming the account, and
 * one row for each phone number and email address. onFinishInflate looks up the child views and
 * the inflater. bind then fills them from the EntityDelta and AccountType, first emptying the
 * general section so that repeated binds do not stack rows. setHandler keeps nothing, and
 * getContactId returns the id read during bind.
 */
package com.huawei.hotalk.contactedit.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solnora.R;
import com.huawei.hotalk.contactedit.model.AccountType;
import com.huawei.hotalk.contactedit.model.ContactModelUtils;
import com.huawei.hotalk.contactedit.model.DataKind;
import com.huawei.hotalk.contactedit.model.EntityDelta;
import com.huawei.hotalk.contactedit.model.EntityDelta.ValuesDelta;
import com.huawei.hotalk.contactedit.ui.ViewIdGenerator;

import java.util.ArrayList;

/**
 * 只读联系人名片View
 * 
 * 
 */
class ReadOnlyContactEditorView extends BaseContactEditorView
{
    
    private View stubView;
    
    private TextView nameView;
    
    private TextView warningView;
    
    private ViewGroup generalSection;
    
    private View colorBar;
    
    private Context context;
    
    /**
     * Stays -1 until bind reads the contact id from the values.
     */
    private long contactId = -1;
    
    public ReadOnlyContactEditorView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
    }
    
    @Override
    public final long getContactId()
    {
        return contactId;
    }
    
    /**
     * The handler is not stored, so this view sends no messages.
     */
    @Override
    public final void setHandler(final Handler handler)
    {
        
    }
    
    @Override
    public final void bind(final EntityDelta state, final AccountType type,
            final ViewIdGenerator vig)
    {
        // Clearing happens before the null check, so binding a null state or type leaves the
        // section empty.
        generalSection.removeAllViews();
        if (state == null || type == null)
        {
            return;
        }
        ContactModelUtils.ensureKindExists(state, type, StructuredName.CONTENT_ITEM_TYPE);
        final ValuesDelta valuesDelta = state.getValues();
        valuesDelta.getAsString(RawContacts.ACCOUNT_NAME);
        final CharSequence accountName = type.getDisplayLabel(context);
        // An empty account label falls back to the phone account string, which the warning text
        // then shows.
        final CharSequence accountType = TextUtils.isEmpty(accountName) ? context
                .getString(R.string.account_phone) : accountName;
        contactId = valuesDelta.getAsLong(Contacts._ID);
        final DataKind dataKind = type.getKind(Photo.CONTENT_ITEM_TYPE);
        // The photo area is handled only when the account type defines a photo kind; otherwise the
        // stub is just shown.
        if (dataKind != null)
        {
            ContactModelUtils.ensureKindExists(state, type, Photo.CONTENT_ITEM_TYPE);
            // This repeats the lookup that already succeeded, so it is true here, and the stub
            // depends only on whether photoEditor decoded a picture.
            hasPhoto = (type.getKind(Photo.CONTENT_ITEM_TYPE) != null);
            final ValuesDelta entryValues = state.getPrimaryEntry(Photo.CONTENT_ITEM_TYPE);
            photoEditor.bind(dataKind, entryValues, state, type.readOnly, vig);
            if (hasPhoto && photoEditor.hasPhoto())
            {
                stubView.setVisibility(View.VISIBLE);
            }
            else
            {
                stubView.setVisibility(View.GONE);
            }
        }
        else
        {
            stubView.setVisibility(View.VISIBLE);
        }
        final ValuesDelta primary = state.getPrimaryEntry(StructuredName.CONTENT_ITEM_TYPE);
        nameView.setText(primary.getAsString(StructuredName.DISPLAY_NAME));
        warningView.setText(context.getString(R.string.contact_read_only, accountType));
        // Each phone entry becomes one inflated row with the phone group label and a number
        // formatted by PhoneNumberUtils; a null list adds no rows.
        final ArrayList<ValuesDelta> phones = state.getMimeEntries(Phone.CONTENT_ITEM_TYPE);
        if (phones != null)
        {
            for (final ValuesDelta entry : phones)
            {
                final View convertView = inflater.inflate(R.layout.item_read_only_field,
                        generalSection, false);
                final TextView label = (TextView)convertView.findViewById(R.id.label);
                label.setText(context.getText(R.string.phoneLabelsGroup));
                final TextView data = (TextView)convertView.findViewById(R.id.data);
                data.setText(PhoneNumberUtils.formatNumber(entry.getAsString(Phone.NUMBER)));
                generalSection.addView(convertView);
            }
        }
        // Email rows use the same layout with the email group label and the raw address text,
        // unformatted.
        final ArrayList<ValuesDelta> emails = state.getMimeEntries(Email.CONTENT_ITEM_TYPE);
        if (emails != null)
        {
            for (final ValuesDelta entry : emails)
            {
                final View convertView = inflater.inflate(R.layout.item_read_only_field,
                        generalSection, false);
                final TextView label = (TextView)convertView.findViewById(R.id.label);
                label.setText(context.getText(R.string.emailLabelsGroup));
                final TextView data = (TextView)convertView.findViewById(R.id.data);
                data.setText(entry.getAsString(Email.DATA));
                generalSection.addView(convertView);
            }
        }
        // The section is hidden when neither phones nor emails produced a row.
        if (generalSection.getChildCount() > 0)
        {
            generalSection.setVisibility(View.VISIBLE);
        }
        else
        {
            generalSection.setVisibility(View.GONE);
        }
    }
    
    @Override
    protected void onFinishInflate()
    {
        // Caches the inflater and child views that bind reads, including the inherited inflater
        // and photoEditor fields, so bind depends on this having run.
        super.onFinishInflate();
        inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        photoEditor = (PhotoEditorView)findViewById(R.id.edit_photo);
        stubView = findViewById(R.id.stub_photo);
        nameView = (TextView)findViewById(R.id.read_only_name);
        warningView = (TextView)findViewById(R.id.read_only_warning);
        generalSection = (ViewGroup)findViewById(R.id.sect_general);
        colorBar = findViewById(R.id.color_bar);
    }
    
}
