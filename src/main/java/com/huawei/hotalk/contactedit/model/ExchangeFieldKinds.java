/*
 * Defines contact editor field kinds for the com.android.exchange account type by overriding each
 * kind builder of BaseFieldKinds. buildKinds runs the builders in a fixed order and then calls
 * finishKinds. Each builder first takes the base kind built for the fixed value 2. Only when
 * resourceId is 3 or more does it replace that kind's fields, labels and limits with the settings
 * below; for lower values the base kind is returned as it is. The field order of the name and
 * postal kinds depends on a resource flag and on the default locale.
 */
package com.huawei.hotalk.contactedit.model;

import android.content.ContentValues;
import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.text.InputType;

import com.solnora.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Exchange field kinds defitions
 *
 */
public final class ExchangeFieldKinds extends BaseFieldKinds {

    /**
     * Sets the inherited account fields: the account type is fixed to the Exchange type, no source
     * name is given, and the account name is taken from the caller unchanged.
     */
    public ExchangeFieldKinds(String accountName) {
        accountType = "com.android.exchange";
        sourceName = null;
        this.accountName = accountName;
    }

    /**
     * Runs the ten kind builders in this order and calls finishKinds last with the same
     * resourceId; this method does not use the kinds they return.
     */
    @Override
    protected final void buildKinds(Context context, int resourceId) {
        buildPhoneticNameKinds(context, resourceId);
        buildNicknameKinds(context, resourceId);
        buildPhoneKinds(context, resourceId);
        buildEmailKinds(context, resourceId);
        buildPostalKinds(context, resourceId);
        buildImKinds(context, resourceId);
        buildOrganizationKinds(context, resourceId);
        buildSipKinds(context, resourceId);
        buildNoteKinds(context, resourceId);
        buildWebsiteKinds(context, resourceId);
        finishKinds(resourceId);
    }

    @Override
    protected final DataKind buildPhoneticNameKinds(Context context, int resourceId) {
        // The base kind is always built for 2, whatever resourceId is passed; resourceId only
        // decides whether the overrides below apply.
        DataKind kind = super.buildPhoneticNameKinds(context, 2);
        // Below 3 the kind from the base class is returned untouched; every builder in this class
        // uses the same threshold test.
        if (resourceId >= 3) {
            // A resource flag picks the name order. When it is false, the family name comes before
            // the given name and the phonetic family name before the phonetic given name; when it
            // is true, both pairs are reversed. The prefix is first in both orders.
            boolean displayOrderPrimary = context.getResources().getBoolean(
                    R.bool.config_editor_field_order_primary);
            // Only one entry of this kind is allowed.
            kind.maxEntries = 1;
            // A new list replaces any fields the base kind set, so only the columns added here
            // appear. Prefix, middle name, suffix and both phonetic names are marked collapsed;
            // the given and family names are not.
            kind.fields = new ArrayList<>();
            DataColumn temp = new DataColumn(StructuredName.PREFIX, R.string.name_prefix, 0x2061);
            temp.collapsed = true;
            kind.fields.add(temp);
            if (!displayOrderPrimary) {
                kind.fields.add(
                        new DataColumn(StructuredName.FAMILY_NAME, R.string.name_family, 0x2061));
                temp = new DataColumn(StructuredName.MIDDLE_NAME, R.string.name_middle, 0x2061);
                temp.collapsed = true;
                kind.fields.add(temp);
                kind.fields.add(new DataColumn(StructuredName.GIVEN_NAME, R.string.name_given,
                        0x2061));
                temp = new DataColumn(StructuredName.SUFFIX, R.string.name_suffix, 0x2061);
                temp.collapsed = true;
                kind.fields.add(temp);
                temp = new DataColumn(StructuredName.PHONETIC_FAMILY_NAME,
                        R.string.name_phonetic_family, 0xC1);
                temp.collapsed = true;
                kind.fields.add(temp);
                temp = new DataColumn(StructuredName.PHONETIC_GIVEN_NAME,
                        R.string.name_phonetic_given, 0xC1);
                temp.collapsed = true;
                kind.fields.add(temp);
            } else {
                kind.fields.add(new DataColumn(StructuredName.GIVEN_NAME, R.string.name_given,
                        0x2061));
                temp = new DataColumn(StructuredName.MIDDLE_NAME, R.string.name_middle, 0x2061);
                temp.collapsed = true;
                kind.fields.add(temp);
                kind.fields.add(new DataColumn(StructuredName.FAMILY_NAME, R.string.name_family,
                        0x2061));
                temp = new DataColumn(StructuredName.SUFFIX, R.string.name_suffix, 0x2061);
                temp.collapsed = true;
                kind.fields.add(temp);
                temp = new DataColumn(StructuredName.PHONETIC_GIVEN_NAME,
                        R.string.name_phonetic_given, 0xC1);
                temp.collapsed = true;
                kind.fields.add(temp);
                temp = new DataColumn(StructuredName.PHONETIC_FAMILY_NAME,
                        R.string.name_phonetic_family, 0xC1);
                temp.collapsed = true;
                kind.fields.add(temp);
            }
        }
        return kind;
    }

    @Override
    protected final DataKind buildNicknameKinds(Context context, int resourceId) {
        DataKind kind = super.buildNicknameKinds(context, 2);
        if (resourceId >= 3) {
            // hasLabel is cleared, and the field list is replaced by the nickname column alone.
            kind.hasLabel = false;
            kind.fields = new ArrayList<>();
            kind.fields.add(new DataColumn(Nickname.NAME, R.string.nicknameLabelsGroup, 0x2061));
        }
        return kind;
    }

    @Override
    protected final DataKind buildPhoneKinds(Context context, int resourceId) {
        // Built for 2 like every builder here; the block below replaces typeColumn, both label
        // lists and the fields.
        DataKind kind = super.buildPhoneKinds(context, 2);
        if (resourceId >= 3) {
            // Type options are keyed by Phone.TYPE. Home, mobile and work leave customLabel unset,
            // while the fax, pager, car, company main, MMS, radio and assistant options set it.
            // labelType is 2 for home and work and 1 for every other option.
            kind.typeColumn = Phone.TYPE;
            kind.labels = new ArrayList<>();
            LabelOption tempOption = phoneOption(Phone.TYPE_HOME);
            tempOption.labelType = 2;
            kind.labels.add(tempOption);

            tempOption = phoneOption(Phone.TYPE_MOBILE);
            tempOption.labelType = 1;
            kind.labels.add(tempOption);

            tempOption = phoneOption(Phone.TYPE_WORK);
            tempOption.labelType = 2;
            kind.labels.add(tempOption);

            tempOption = phoneOption(Phone.TYPE_FAX_WORK);
            tempOption.customLabel = true;
            tempOption.labelType = 1;
            kind.labels.add(tempOption);

            tempOption = phoneOption(Phone.TYPE_FAX_HOME);
            tempOption.customLabel = true;
            tempOption.labelType = 1;
            kind.labels.add(tempOption);

            tempOption = phoneOption(Phone.TYPE_PAGER);
            tempOption.customLabel = true;
            tempOption.labelType = 1;
            kind.labels.add(tempOption);

            tempOption = phoneOption(Phone.TYPE_CAR);
            tempOption.customLabel = true;
            tempOption.labelType = 1;
            kind.labels.add(tempOption);

            tempOption = phoneOption(Phone.TYPE_COMPANY_MAIN);
            tempOption.customLabel = true;
            tempOption.labelType = 1;
            kind.labels.add(tempOption);

            tempOption = phoneOption(Phone.TYPE_MMS);
            tempOption.customLabel = true;
            tempOption.labelType = 1;
            kind.labels.add(tempOption);

            tempOption = phoneOption(Phone.TYPE_RADIO);
            tempOption.customLabel = true;
            tempOption.labelType = 1;
            kind.labels.add(tempOption);

            // The assistant option is built with the LabelOption constructor instead of
            // phoneOption, and it is the only phone option given a labelColumn, Phone.LABEL.
            tempOption = new LabelOption(Phone.TYPE_ASSISTANT,
                    Phone.getTypeLabelResource(Phone.TYPE_ASSISTANT));
            tempOption.customLabel = true;
            tempOption.labelType = 1;
            tempOption.labelColumn = Phone.LABEL;
            kind.labels.add(tempOption);

            // primaryLabels is a separate list of new option objects: mobile, home, work and
            // other. TYPE_OTHER appears only here, not in labels.
            kind.primaryLabels = new ArrayList<>();
            kind.primaryLabels.add(phoneOption(Phone.TYPE_MOBILE));
            kind.primaryLabels.add(phoneOption(Phone.TYPE_HOME));
            kind.primaryLabels.add(phoneOption(Phone.TYPE_WORK));
            kind.primaryLabels.add(phoneOption(Phone.TYPE_OTHER));

            // A single column holds the phone number, with phone-class input.
            kind.fields = new ArrayList<>();
            kind.fields.add(new DataColumn(Phone.NUMBER, R.string.phoneLabelsGroup,
                    InputType.TYPE_CLASS_PHONE));
        }
        return kind;
    }

    @Override
    protected final DataKind buildEmailKinds(Context context, int resourceId) {
        DataKind kind = super.buildEmailKinds(context, 2);
        if (resourceId >= 3) {
            // Up to three email entries are allowed, each with the single address column.
            kind.maxEntries = 3;
            kind.fields = new ArrayList<>();
            kind.fields.add(new DataColumn(Email.DATA, R.string.emailLabelsGroup,
                    0x21));
        }
        return kind;
    }

    @Override
    protected final DataKind buildPostalKinds(Context context, int resourceId) {
        DataKind kind = super.buildPostalKinds(context, 2);
        if (resourceId >= 3) {
            // Only the language of the default locale is compared, so any Japanese locale,
            // whatever its country, takes the Japanese field order below.
            final boolean lookupJapaneseLabels = Locale.JAPANESE.getLanguage().equals(
                    Locale.getDefault().getLanguage());
            // Work, home and other are offered as types, all with labelType 1; primaryLabels holds
            // new options in the order home, work, other.
            kind.typeColumn = StructuredPostal.TYPE;
            kind.labels = new ArrayList<>();
            LabelOption tempOption = postalOption(StructuredPostal.TYPE_WORK);
            tempOption.labelType = 1;
            kind.labels.add(tempOption);

            tempOption = postalOption(StructuredPostal.TYPE_HOME);
            tempOption.labelType = 1;
            kind.labels.add(tempOption);

            tempOption = postalOption(StructuredPostal.TYPE_OTHER);
            tempOption.labelType = 1;
            kind.labels.add(tempOption);

            kind.primaryLabels = new ArrayList<>();
            kind.primaryLabels.add(postalOption(StructuredPostal.TYPE_HOME));
            kind.primaryLabels.add(postalOption(StructuredPostal.TYPE_WORK));
            kind.primaryLabels.add(postalOption(StructuredPostal.TYPE_OTHER));

            kind.fields = new ArrayList<>();

            // The Japanese order runs from country to street: country, postcode, region, city,
            // street. Otherwise the order is street, city, region, postcode, country. Country is
            // the only collapsed column in both orders.
            if (lookupJapaneseLabels) {
                DataColumn dataTmp;
                dataTmp = new DataColumn(StructuredPostal.COUNTRY, R.string.postal_country, 0x22071);
                dataTmp.collapsed = true;
                kind.fields.add(dataTmp);
                kind.fields.add(new DataColumn(StructuredPostal.POSTCODE, R.string.postal_postcode,
                        0x22071));
                kind.fields.add(new DataColumn(StructuredPostal.REGION, R.string.postal_region,
                        0x22071));
                kind.fields.add(new DataColumn(StructuredPostal.CITY, R.string.postal_city, 0x22071));
                kind.fields.add(new DataColumn(StructuredPostal.STREET, R.string.postal_street,
                        0x22071));
            } else {
                DataColumn dataTmp;
                kind.fields.add(new DataColumn(StructuredPostal.STREET, R.string.postal_street,
                        0x22071));
                kind.fields.add(new DataColumn(StructuredPostal.CITY, R.string.postal_city, 0x22071));
                kind.fields.add(new DataColumn(StructuredPostal.REGION, R.string.postal_region,
                        0x22071));
                kind.fields.add(new DataColumn(StructuredPostal.POSTCODE, R.string.postal_postcode,
                        0x22071));
                dataTmp = new DataColumn(StructuredPostal.COUNTRY, R.string.postal_country, 0x22071);
                dataTmp.collapsed = true;
                kind.fields.add(dataTmp);
            }
        }
        return kind;
    }

    @Override
    protected final DataKind buildImKinds(Context context, int resourceId) {
        DataKind kind = super.buildImKinds(context, 2);
        if (resourceId >= 3) {
            kind.maxEntries = 3;
            // New IM rows default to Im.TYPE_OTHER through defaultValues, while the options below
            // are chosen by Im.PROTOCOL rather than by type.
            kind.defaultValues = new ContentValues();
            kind.defaultValues.put(Im.TYPE, Im.TYPE_OTHER);
            kind.typeColumn = Im.PROTOCOL;
            kind.labels = new ArrayList<>();
            kind.labels.add(imOption(Im.PROTOCOL_AIM));

            kind.labels.add(imOption(Im.PROTOCOL_MSN));

            kind.labels.add(imOption(Im.PROTOCOL_YAHOO));

            kind.labels.add(imOption(Im.PROTOCOL_SKYPE));

            kind.labels.add(imOption(Im.PROTOCOL_QQ));

            kind.labels.add(imOption(Im.PROTOCOL_GOOGLE_TALK));

            kind.labels.add(imOption(Im.PROTOCOL_ICQ));

            kind.labels.add(imOption(Im.PROTOCOL_JABBER));

            // The custom protocol option sets customLabel and keeps its text in
            // Im.CUSTOM_PROTOCOL; the eight named protocols set neither.
            LabelOption tempOption = imOption(Im.PROTOCOL_CUSTOM);
            tempOption.customLabel = true;
            tempOption.labelColumn = Im.CUSTOM_PROTOCOL;
            kind.labels.add(tempOption);

            // primaryLabels lists five of the protocols and leaves out AIM, ICQ, Jabber and
            // custom.
            kind.primaryLabels = new ArrayList<>();
            kind.primaryLabels.add(imOption(Im.PROTOCOL_MSN));
            kind.primaryLabels.add(imOption(Im.PROTOCOL_YAHOO));
            kind.primaryLabels.add(imOption(Im.PROTOCOL_SKYPE));
            kind.primaryLabels.add(imOption(Im.PROTOCOL_QQ));
            kind.primaryLabels.add(imOption(Im.PROTOCOL_GOOGLE_TALK));

            kind.fields = new ArrayList<>();
            // A single column holds the IM address, and a contact can have at most three such
            // entries.
            kind.fields.add(new DataColumn(Im.DATA, R.string.imLabelsGroup,
                    0x21));
        }
        return kind;
    }

    @Override
    protected final DataKind buildOrganizationKinds(Context context, int resourceId) {
        DataKind kind = super.buildOrganizationKinds(context, 2);
        if (resourceId >= 3) {
            // hasLabel is cleared even though typeColumn and a label list of work, other and
            // custom are still set. Only the custom option sets customLabel, and primaryLabels
            // holds work and other.
            kind.hasLabel = false;
            kind.typeColumn = Organization.TYPE;
            kind.labels = new ArrayList<>();
            LabelOption tempOption = organizationOption(Organization.TYPE_WORK);
            tempOption.labelType = 1;
            kind.labels.add(tempOption);

            tempOption = organizationOption(Organization.TYPE_OTHER);
            tempOption.labelType = 1;
            kind.labels.add(tempOption);

            tempOption = organizationOption(Organization.TYPE_CUSTOM);
            tempOption.customLabel = true;
            tempOption.labelType = 1;
            kind.labels.add(tempOption);

            kind.primaryLabels = new ArrayList<>();
            kind.primaryLabels.add(organizationOption(Organization.TYPE_WORK));
            kind.primaryLabels.add(organizationOption(Organization.TYPE_OTHER));

            // Company and title are stored as two columns of the same organization row.
            kind.fields = new ArrayList<>();
            kind.fields.add(new DataColumn(Organization.COMPANY, R.string.ghostData_company,
                    0x2001));
            kind.fields.add(new DataColumn(Organization.TITLE, R.string.ghostData_title, 0x2001));
        }
        return kind;
    }

    @Override
    protected final DataKind buildSipKinds(Context context, int resourceId) {
        DataKind kind = super.buildSipKinds(context, 2);
        if (resourceId >= 3) {
            // At most one entry is allowed, with a single column named data15 whose label and
            // input type are both passed as -1.
            kind.maxEntries=1;
            kind.fields = new ArrayList<>();
            kind.fields.add(new DataColumn("data15", -1, -1));
        }
        return kind;
    }

    @Override
    protected final DataKind buildNoteKinds(Context context, int resourceId) {
        DataKind kind = super.buildNoteKinds(context, 2);
        if (resourceId >= 3) {
            // The note column uses multi-line text input with sentence capitalization.
            kind.fields = new ArrayList<>();
            kind.fields.add(new DataColumn(Note.NOTE, R.string.label_notes,
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE |
                            InputType.TYPE_TEXT_FLAG_CAP_SENTENCES));
        }
        return kind;
    }

    @Override
    protected final DataKind buildWebsiteKinds(Context context, int resourceId) {
        DataKind kind = super.buildWebsiteKinds(context, 2);
        if (resourceId >= 3) {
            // hasLabel is cleared, and the field list holds only the website URL column.
            kind.hasLabel = false;
            kind.fields = new ArrayList<>();
            kind.fields.add(new DataColumn(Website.URL, R.string.websiteLabelsGroup,
                    0x11));
        }
        return kind;
    }
}
