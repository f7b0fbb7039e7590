/*
 * Builds the list of DataKinds an account type offers the contact editor, one per contacts
 * mimetype. buildKinds runs eleven builders in a fixed order and then calls finishKinds. Each
 * builder creates a DataKind, passes it to addKind and sets flags on the object addKind returns,
 * such as maxEntries, isList, secondary and hasLabel. When resourceId is 3 or more, a builder also
 * fills typeColumn, labels, fields or defaultValues. ContactModelUtils reads these to pick a new
 * entry's label, limit how many entries can be added and decide which entries count as empty.
 */
package com.huawei.hotalk.contactedit.model;

import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.text.InputType;

import com.solnora.R;

import java.util.ArrayList;

/**
 * Field kinds of contacts kept on the phone, and of any account without kinds of its own. Every
 * builder adds its kind; from level 3 on it also gets its labels and fields. Subclasses call the
 * builders at level 2 and fill in their own labels and fields.
 */
public class BaseFieldKinds extends AccountType {

    /**
     * Input type for name fields: plain text hinted as a person's name, with each word
     * capitalised. The name and nickname fields use it.
     */
    private static final int TEXT_NAME = InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS;

    /**
     * Input type shared by every postal field, from street to country: an address with capitalised
     * words and line breaks allowed.
     */
    private static final int TEXT_POSTAL = InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS | InputType.TYPE_TEXT_FLAG_CAP_WORDS
            | InputType.TYPE_TEXT_FLAG_MULTI_LINE;

    @Override
    protected void buildKinds(Context context, int resourceId) {
        // Each builder is called once with the same arguments, so one kind is built per mimetype,
        // phonetic name first and SIP last.
        buildPhoneticNameKinds(context, resourceId);
        buildPhotoKinds(context, resourceId);
        buildPhoneKinds(context, resourceId);
        buildEmailKinds(context, resourceId);
        buildImKinds(context, resourceId);
        buildPostalKinds(context, resourceId);
        buildOrganizationKinds(context, resourceId);
        buildNicknameKinds(context, resourceId);
        buildWebsiteKinds(context, resourceId);
        buildNoteKinds(context, resourceId);
        buildSipKinds(context, resourceId);
        // Runs only after every builder has added its kind.
        finishKinds(resourceId);
    }

    /**
     * Pairs a Phone type constant with the platform's label string for it, so the option shown and
     * the value stored in the type column stay matched. The postal, organization and email helpers
     * work the same way.
     */
    protected static LabelOption phoneOption(int type) {
        return new LabelOption(type, Phone.getTypeLabelResource(type));
    }

    protected static LabelOption postalOption(int type) {
        return new LabelOption(type, StructuredPostal.getTypeLabelResource(type));
    }

    /**
     * Keyed on the IM protocol rather than a type, because the IM kind's typeColumn is
     * Im.PROTOCOL.
     */
    protected static LabelOption imOption(int protocol) {
        return new LabelOption(protocol, Im.getProtocolLabelResource(protocol));
    }

    protected static LabelOption organizationOption(int type) {
        return new LabelOption(type, Organization.getTypeLabelResource(type));
    }

    private static LabelOption emailOption(int type) {
        return new LabelOption(type, Email.getTypeLabelResource(type));
    }

    /**
     * The structured name, with its phonetic parts. The name editor keeps it in one entry.
     */
    protected DataKind buildPhoneticNameKinds(Context context, int resourceId) {
        DataKind kind = addKind(new DataKind(StructuredName.CONTENT_ITEM_TYPE, R.string.name_given));
        // With maxEntries 1, ContactModelUtils.canAddEntry returns false once one name entry that
        // is not deleted exists, so a second can't be added.
        kind.optional = false;
        kind.hasLabel = false;
        kind.maxEntries = 1;
        // Below 3, fields stays unset. ContactModelUtils.isEmpty then returns false for the entry,
        // so trimEmpty never deletes it. The same holds for every kind here except photo.
        if (resourceId >= 3) {
            kind.fields = new ArrayList();
            kind.fields.add(new DataColumn(StructuredName.FAMILY_NAME, R.string.name_family, TEXT_NAME));
            DataColumn temp = new DataColumn(StructuredName.MIDDLE_NAME, R.string.name_middle, TEXT_NAME);
            // Middle name and both phonetic parts are collapsed: they stay hidden while empty
            // until the row is expanded. Family and given name are not collapsed.
            temp.collapsed = true;
            kind.fields.add(temp);
            kind.fields.add(new DataColumn(StructuredName.GIVEN_NAME, R.string.name_given, TEXT_NAME));
            temp = new DataColumn(StructuredName.PHONETIC_FAMILY_NAME, R.string.name_phonetic_family,
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PHONETIC);
            temp.collapsed = true;
            kind.fields.add(temp);
            temp = new DataColumn(StructuredName.PHONETIC_GIVEN_NAME, R.string.name_phonetic_given,
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PHONETIC);
            temp.collapsed = true;
            kind.fields.add(temp);
        }
        return kind;
    }

    protected DataKind buildPhotoKinds(Context context, int resourceId) {
        // Photo gets no fields at any level, because ContactModelUtils.isEmpty judges a photo
        // entry only by whether Photo.PHOTO holds bytes.
        DataKind kind = addKind(new DataKind(Photo.CONTENT_ITEM_TYPE, R.string.business_photo_edit));
        kind.optional = false;
        kind.hasLabel = false;
        kind.maxEntries = 1;
        return kind;
    }

    protected DataKind buildNicknameKinds(Context context, int resourceId) {
        DataKind kind = addKind(new DataKind(Nickname.CONTENT_ITEM_TYPE, R.string.nicknameLabelsGroup));
        // Places nickname in the editor's secondary section, as IM, website and note are.
        kind.secondary = true;
        // One entry that is always shown and edited in place; empty entries are not saved.
        kind.optional = false;
        kind.hasLabel = false;
        kind.maxEntries = 1;
        if (resourceId >= 3) {
            kind.fields = new ArrayList();
            kind.fields.add(new DataColumn(Nickname.NAME, R.string.nicknameLabelsGroup, TEXT_NAME));
        }
        return kind;
    }

    protected DataKind buildPhoneKinds(Context context, int resourceId) {
        DataKind kind = addKind(new DataKind(Phone.CONTENT_ITEM_TYPE, R.string.phoneLabelsGroup));
        // isList lets phone entries be added by typing in the section header. maxEntries stays -1,
        // so canAddEntry puts no count limit on them.
        kind.isList = true;
        if (resourceId >= 3) {
            kind.typeColumn = Phone.TYPE;
            kind.labels = new ArrayList();
            kind.labels.add(phoneOption(Phone.TYPE_MOBILE));
            kind.labels.add(phoneOption(Phone.TYPE_HOME));
            kind.labels.add(phoneOption(Phone.TYPE_WORK));
            // customLabel makes findLabelFor and getDefaultLabel(kind, false) pass over this
            // option when a label is picked automatically. Because MOBILE comes first and is not
            // custom, a new phone entry gets TYPE_MOBILE while that label is available.
            LabelOption tempOption = phoneOption(Phone.TYPE_FAX_WORK);
            tempOption.customLabel = true;
            kind.labels.add(tempOption);
            tempOption = phoneOption(Phone.TYPE_FAX_HOME);
            tempOption.customLabel = true;
            kind.labels.add(tempOption);
            tempOption = phoneOption(Phone.TYPE_PAGER);
            tempOption.customLabel = true;
            kind.labels.add(tempOption);
            kind.labels.add(phoneOption(Phone.TYPE_OTHER));
            // The custom type is paired with Phone.LABEL as its labelColumn.
            tempOption = phoneOption(Phone.TYPE_CUSTOM);
            tempOption.customLabel = true;
            tempOption.labelColumn = Phone.LABEL;
            kind.labels.add(tempOption);

            kind.fields = new ArrayList();
            // The number is the kind's only field and is typed on the phone keypad. Its title
            // string doubles as the hint.
            kind.fields.add(new DataColumn(Phone.NUMBER, R.string.phoneLabelsGroup,
                    InputType.TYPE_CLASS_PHONE));
        }
        return kind;
    }

    protected DataKind buildEmailKinds(Context context, int resourceId) {
        DataKind kind = addKind(new DataKind(Email.CONTENT_ITEM_TYPE, R.string.emailLabelsGroup));
        kind.isList = true;
        if (resourceId >= 3) {
            kind.typeColumn = Email.TYPE;
            kind.labels = new ArrayList();
            kind.labels.add(emailOption(Email.TYPE_HOME));
            kind.labels.add(emailOption(Email.TYPE_WORK));
            kind.labels.add(emailOption(Email.TYPE_OTHER));
            // MOBILE is listed after OTHER, so a new email entry gets TYPE_HOME, the first
            // available option not marked custom.
            kind.labels.add(emailOption(Email.TYPE_MOBILE));
            LabelOption tempOption = emailOption(Email.TYPE_CUSTOM);
            tempOption.customLabel = true;
            tempOption.labelColumn = Email.LABEL;
            kind.labels.add(tempOption);

            kind.fields = new ArrayList();
            kind.fields.add(new DataColumn(Email.DATA, R.string.emailLabelsGroup,
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS));
        }
        return kind;
    }

    protected DataKind buildPostalKinds(Context context, int resourceId) {
        DataKind kind = addKind(new DataKind(StructuredPostal.CONTENT_ITEM_TYPE, R.string.postalLabelsGroup));
        // Postal sets neither isList nor maxEntries, so it keeps DataKind's defaults: not a list,
        // and no limit on entries.
        if (resourceId >= 3) {
            kind.typeColumn = StructuredPostal.TYPE;
            kind.labels = new ArrayList();
            kind.labels.add(postalOption(StructuredPostal.TYPE_HOME));
            kind.labels.add(postalOption(StructuredPostal.TYPE_WORK));
            kind.labels.add(postalOption(StructuredPostal.TYPE_OTHER));
            LabelOption tempOption = postalOption(StructuredPostal.TYPE_CUSTOM);
            tempOption.customLabel = true;
            tempOption.labelColumn = StructuredPostal.LABEL;
            kind.labels.add(tempOption);

            kind.fields = new ArrayList();
            kind.fields.add(new DataColumn(StructuredPostal.STREET, R.string.postal_street, TEXT_POSTAL));
            kind.fields.add(new DataColumn(StructuredPostal.CITY, R.string.postal_city, TEXT_POSTAL));
            kind.fields.add(new DataColumn(StructuredPostal.REGION, R.string.postal_region, TEXT_POSTAL));
            kind.fields.add(new DataColumn(StructuredPostal.POSTCODE, R.string.postal_postcode, TEXT_POSTAL));
            // Country is the only collapsed postal field, hidden while empty.
            DataColumn temp = new DataColumn(StructuredPostal.COUNTRY, R.string.postal_country, TEXT_POSTAL);
            temp.collapsed = true;
            kind.fields.add(temp);
        }
        return kind;
    }

    protected DataKind buildImKinds(Context context, int resourceId) {
        DataKind kind = addKind(new DataKind(Im.CONTENT_ITEM_TYPE, R.string.imLabelsGroup));
        kind.secondary = true;
        kind.isList = true;
        if (resourceId >= 3) {
            // ContactModelUtils.addEntry copies defaultValues into a new row and then writes the
            // label's type into typeColumn. A new IM row therefore gets Im.TYPE = TYPE_OTHER and
            // Im.PROTOCOL = PROTOCOL_QQ, the first option not marked custom.
            kind.defaultValues = new android.content.ContentValues();
            kind.defaultValues.put(Im.TYPE, Im.TYPE_OTHER);
            // The picker chooses a protocol, not a type, so findSelectedLabel reads Im.PROTOCOL to
            // find the current choice.
            kind.typeColumn = Im.PROTOCOL;
            kind.labels = new ArrayList();
            kind.labels.add(imOption(Im.PROTOCOL_QQ));
            kind.labels.add(imOption(Im.PROTOCOL_MSN));
            kind.labels.add(imOption(Im.PROTOCOL_GOOGLE_TALK));
            kind.labels.add(imOption(Im.PROTOCOL_SKYPE));
            kind.labels.add(imOption(Im.PROTOCOL_YAHOO));
            kind.labels.add(imOption(Im.PROTOCOL_AIM));
            kind.labels.add(imOption(Im.PROTOCOL_ICQ));
            kind.labels.add(imOption(Im.PROTOCOL_JABBER));
            LabelOption tempOption = imOption(Im.PROTOCOL_CUSTOM);
            tempOption.customLabel = true;
            // A custom protocol pairs with Im.CUSTOM_PROTOCOL as its labelColumn rather than with
            // a LABEL column.
            tempOption.labelColumn = Im.CUSTOM_PROTOCOL;
            kind.labels.add(tempOption);

            kind.fields = new ArrayList();
            kind.fields.add(new DataColumn(Im.DATA, R.string.imLabelsGroup,
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS));
        }
        return kind;
    }

    protected DataKind buildOrganizationKinds(Context context, int resourceId) {
        DataKind kind = addKind(new DataKind(Organization.CONTENT_ITEM_TYPE, R.string.organizationLabelsGroup));
        if (resourceId >= 3) {
            kind.typeColumn = Organization.TYPE;
            kind.labels = new ArrayList();
            // Only WORK and OTHER are offered besides custom. WORK is first and not custom, so a
            // new organization entry gets it.
            kind.labels.add(organizationOption(Organization.TYPE_WORK));
            kind.labels.add(organizationOption(Organization.TYPE_OTHER));
            LabelOption tempOption = organizationOption(Organization.TYPE_CUSTOM);
            tempOption.customLabel = true;
            tempOption.labelColumn = Organization.LABEL;
            kind.labels.add(tempOption);

            kind.fields = new ArrayList();
            // Company and title are the organization's two fields. isEmpty checks both, so the
            // entry counts as blank only when neither holds visible text.
            kind.fields.add(new DataColumn(Organization.COMPANY, R.string.ghostData_company,
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS));
            kind.fields.add(new DataColumn(Organization.TITLE, R.string.ghostData_title,
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS));
        }
        return kind;
    }

    /**
     * Kept so that SIP rows take part in the model, but not shown: the app has no title for them.
     */
    protected DataKind buildSipKinds(Context context, int resourceId) {
        // -1 serves as both title and hint. DataColumn treats a hint of 0 or less as none.
        DataKind kind = addKind(new DataKind(SipAddress.CONTENT_ITEM_TYPE, -1));
        // With visible false, trimEmpty skips SIP entries, so SIP rows read from the provider are
        // left as read even when blank.
        kind.visible = false;
        kind.hasLabel = false;
        if (resourceId >= 3) {
            kind.fields = new ArrayList();
            kind.fields.add(new DataColumn(SipAddress.SIP_ADDRESS, -1, InputType.TYPE_CLASS_TEXT));
        }
        return kind;
    }

    protected DataKind buildNoteKinds(Context context, int resourceId) {
        DataKind kind = addKind(new DataKind(Note.CONTENT_ITEM_TYPE, R.string.label_notes));
        kind.secondary = true;
        // Like nickname: one entry, no label picker, shown in the secondary section.
        kind.optional = false;
        kind.hasLabel = false;
        kind.maxEntries = 1;
        if (resourceId >= 3) {
            kind.fields = new ArrayList();
            // Multi-line, with sentence capitalisation, unlike the single-line text fields of the
            // other kinds.
            kind.fields.add(new DataColumn(Note.NOTE, R.string.label_notes,
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                            | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES));
        }
        return kind;
    }

    protected DataKind buildWebsiteKinds(Context context, int resourceId) {
        DataKind kind = addKind(new DataKind(Website.CONTENT_ITEM_TYPE, R.string.websiteLabelsGroup));
        kind.secondary = true;
        kind.isList = true;
        // No typeColumn or labels are set, so findSelectedLabel returns null. A new website row
        // starts with just its mimetype and a temporary _id.
        kind.hasLabel = false;
        if (resourceId >= 3) {
            kind.fields = new ArrayList();
            kind.fields.add(new DataColumn(Website.URL, R.string.websiteLabelsGroup,
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI));
        }
        return kind;
    }
}
