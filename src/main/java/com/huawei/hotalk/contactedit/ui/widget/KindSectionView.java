/*
 * Renders one editable section of a contact for a single DataKind. The section has a header whose
 * title doubles as a label picker, a quick-entry field, and one GenericEditorView row for each
 * visible entry of that kind in the EntityDelta. The view must be inflated first, because
 * onFinishInflate looks up the child views. After that, bind stores the kind, entity and id
 * generator and builds the rows through rebuildEditors, updateAddButton and updateBackground.
 * addFieldEntry creates or finds an entry, rebuilds the rows and moves any typed quick-entry text
 * into the new row. Row callbacks refresh the header and forward message 3 (model changed) or 2
 * (position changed) to the handler given to setChangeHandler.
 */
package com.huawei.hotalk.contactedit.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.contactedit.model.ContactModelListener;
import com.huawei.hotalk.contactedit.model.ContactModelUtils;
import com.huawei.hotalk.contactedit.model.DataKind;
import com.huawei.hotalk.contactedit.model.EntityDelta;
import com.huawei.hotalk.contactedit.model.EntityDelta.ValuesDelta;
import com.huawei.hotalk.contactedit.model.LabelOption;
import com.huawei.hotalk.contactedit.ui.ViewIdGenerator;
import com.huawei.hotalk.ui.alertdialog.SolnoraDialogBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Listens to clicks on its own title and placeholder label, and to model callbacks from the rows
 * it creates.
 */
public class KindSectionView extends LinearLayout implements View.OnClickListener, ContactModelListener {

    /**
     * The kind this section edits. Its mimeType selects hints, backgrounds and the
     * postal/organization behaviour, and its labels feed the label suggestions.
     */
    DataKind kind;

    /**
     * The contact delta whose entries of this kind's mime type become rows. It is null until bind
     * runs, which hasFilledEntries checks for.
     */
    private EntityDelta entity;

    /**
     * When true, updateAddButton keeps the header disabled; the flag is also passed to each row's
     * bind.
     */
    private boolean readOnly;

    private ViewIdGenerator idGenerator;

    /**
     * Holds one GenericEditorView per valid entry. Its child count drives the label suggestion,
     * the background and the header logic.
     */
    ViewGroup editorContainer;

    /**
     * Header title, showing the kind title or a suggested label. findLabelByTitle and
     * addFieldEntry read its text back.
     */
    TextView titleView;

    private LayoutInflater inflater;

    private ImageView plusButton;

    private View header;

    /**
     * Quick-entry field whose text addFieldEntry copies into the new row. It is hidden for postal
     * address and organization kinds, where nullLabel takes its place.
     */
    EditText inputField;

    TextWatcher textWatcher;

    /**
     * Receives message 3 after a model change and message 2 after a position change; it may be
     * null.
     */
    private Handler changeHandler;

    private TextView nullLabel;

    /**
     * This flag and organizationExpanded are set when a placeholder tap opens a postal or
     * organization row. They block further taps from adding rows until onModelChanged or
     * onModelPositionChanged clears them.
     */
    private boolean postalExpanded = false;

    private boolean organizationExpanded = false;

    Handler handler;

    /**
     * Label that was current when the picker dialog opened; showSelectedLabel renders it in the
     * title.
     */
    protected LabelOption currentLabel;

    /**
     * Label chosen for the next postal/organization row. findLabelByTitle and addFieldEntry prefer
     * it over the title text, and addFieldEntry clears it once used.
     */
    LabelOption pendingLabel;

    private Context context;

    public KindSectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        handler = new KindSectionHandler(this);
        this.context = context;
    }

    /**
     * Removes from source the first option whose type matches label and returns that same list, so
     * findNextLabel can strip labels already in use. The kind's default label is never removed, so
     * it stays available. A null label or list yields null, which findNextLabel treats as nothing
     * left.
     */
    private List excludeLabel(LabelOption label, List source) {
        if (label == null || source == null)
            return null;
        LabelOption defaultLabel;
        if (ContactModelUtils.hasLabels(kind)) {
            defaultLabel = ContactModelUtils.getDefaultLabel(kind, false);
            if (defaultLabel != null && label.type == defaultLabel.type)
                return source;
        }
        int count = 0;
        for (Iterator it = source.iterator(); it.hasNext();) {
            defaultLabel = (LabelOption) it.next();
            if (defaultLabel.type == label.type) {
                source.remove(count);
                return source;
            }
            count++;
        }

        return source;
    }

    /**
     * Recreates all rows from the entity after dropping the old views. Only entries whose isValid
     * returns true get a row, and the position counts only those rows, so the first visible row
     * gets the top background and later rows get the middle one.
     */
    void rebuildEditors() {
        editorContainer.removeAllViews();
        boolean hasValues = entity.containsMimeType(kind.mimeType);
        if (!kind.optional) {
            // A required kind gets a new entry when it has none or none of its entries is visible
            if (hasValues) {
                hasValues = false;
                for (Iterator it = entity.getEntries(kind.mimeType).iterator(); it.hasNext();) {
                    EntityDelta.ValuesDelta entry = (EntityDelta.ValuesDelta) it.next();
                    if (entry.isValid()) {
                        hasValues = true;
                        break;
                    }
                }
            }

            if (!hasValues) {
                ContactModelUtils.addEntry(entity, kind);
                hasValues = true;
            }
        }
        if (hasValues) {
            int position = 0;
            for (Iterator it = entity.getEntries(kind.mimeType).iterator(); it.hasNext();) {
                EntityDelta.ValuesDelta entry = (EntityDelta.ValuesDelta) it.next();
                if (entry.isValid()) {
                    View view = inflater.inflate(R.layout.item_generic_editor, editorContainer, false);
                    GenericEditorView editor = (GenericEditorView) view;
                    LinearLayout labelLayout = (LinearLayout) editor.findViewById(R.id.label);
                    // Nickname, note and website rows keep the layout's own label background.
                    if (!kind.mimeType.equals("vnd.android.cursor.item/nickname")
                            && !kind.mimeType.equals("vnd.android.cursor.item/note")
                            && !kind.mimeType.equals("vnd.android.cursor.item/website")) {
                        if (position == 0) {
                            labelLayout.setBackgroundResource(R.drawable.contactedit_item_top_selector);
                        } else {
                            labelLayout.setBackgroundResource(R.drawable.contactedit_item_mid_selector);
                        }
                    }
                    editor.bind(kind, entry, entity, readOnly, idGenerator);
                    // The first row of a required kind cannot be
                    // deleted, so the section never drops to zero entries.
                    editor.deleteButton.setVisibility(!kind.optional && position == 0 ? View.GONE : View.VISIBLE);

                    // Rows report their edits back through onModelChanged and
                    // onModelPositionChanged on this section.
                    editor.setListener(this);

                    editorContainer.addView(editor);
                    position++;
                }
            }

            return;
        }
    }

    /**
     * Hides the container when it has no rows and switches the title between the bottom-of-group
     * and standalone backgrounds. The website title is left alone, since bind removed its
     * background.
     */
    private void updateBackground() {
        boolean hasViews = editorContainer.getChildCount() > 0;
        editorContainer.setVisibility(hasViews ? View.VISIBLE : View.GONE);
        if (!kind.mimeType.equals("vnd.android.cursor.item/website")) {
            if (hasViews) {
                titleView.setBackgroundResource(R.drawable.contactedit_item_bottom_selector);
            } else {
                titleView.setBackgroundResource(R.drawable.contactedit_item_default_selector);
            }
            // Padding is set in raw pixels for each screen density. Densities other than 1.5, 1.0
            // and 0.75 keep the layout's padding.
            if (GlobalState.density == 1.5F)
                titleView.setPadding(14, -1, 23, -1);
            else if (GlobalState.density == 1.0F)
                titleView.setPadding(10, 0, 16, 0);
            else if (GlobalState.density == 0.75F)
                titleView.setPadding(7, 0, 12, 0);
        }
    }

    /**
     * The header acts as the add control: it is enabled only when editing is allowed and
     * ContactModelUtils.canAddEntry permits another entry.
     */
    private void updateAddButton() {
        boolean canAdd = ContactModelUtils.canAddEntry(entity, kind);
        boolean isEnabled = !readOnly && canAdd;
        header.setEnabled(isEnabled);
    }

    /**
     * Resolves the label picked for the next entry, and a pending label wins. Otherwise the title
     * text is compared with each label's string. The result is null when the kind has no labels or
     * no string matches, for example while the title still shows the kind's own title.
     */
    final LabelOption findLabelByTitle() {
        LabelOption result = null;
        if (pendingLabel != null) {
            result = pendingLabel;
        } else {
            String current = titleView.getText().toString().trim();
            if (current != null) {
                if (kind.labels == null) {
                    return null;
                }
                for (Iterator it = kind.labels.iterator(); it.hasNext();) {
                    LabelOption label = (LabelOption) it.next();
                    String labelStr = getResources().getString(label.labelResId);
                    if (labelStr != null && labelStr.equals(current.trim())) {
                        return label;
                    }
                }

            }
        }

        return result;
    }

    /**
     * Suggests the label for the next entry: the default one when the container has no rows.
     * Returns null when the kind has no labels.
     */
    final LabelOption findNextLabel() {
        // Worked example with labels Home, Work and Other, Home being the default. No rows gives
        // Home. One Home row gives Work, the second label. One row with any other label gives the
        // first label. With two or more rows, each used label is struck from a copy and the first
        // one left is chosen; if none remain, the first label is used.
        LabelOption result = null;
        int childCount = editorContainer.getChildCount();
        List tmpLabels = kind.labels;
        if (tmpLabels != null) {
            int count = tmpLabels.size();
            if (ContactModelUtils.hasLabels(kind)) {
                LabelOption defaultLabel = ContactModelUtils.getDefaultLabel(kind, true);
                if (childCount == 0) {
                    result = defaultLabel;
                } else if (childCount == 1) {
                    GenericEditorView editor = (GenericEditorView) editorContainer.getChildAt(0);
                    if (editor.label.type == defaultLabel.type) {
                        if (count > 1) {
                            result = (LabelOption) tmpLabels.get(1);
                        } else {
                            result = defaultLabel;
                        }
                    } else {
                        result = (LabelOption) tmpLabels.get(0);
                    }
                } else if (childCount > 1) {
                    // Works on a copy so that excludeLabel never shrinks kind.labels itself.
                    List tmpList = new ArrayList(count);
                    for (int j = 0; j < count; j++) {
                        tmpList.add((LabelOption) tmpLabels.get(j));

                    }

                    for (int i = 0; i < childCount; i++) {
                        GenericEditorView tmpView = (GenericEditorView) editorContainer.getChildAt(i);
                        // A row with a null label makes tmpList null, and later calls then keep it
                        // null, so the first label is chosen below.
                        tmpList = excludeLabel(tmpView.label, tmpList);
                    }

                    if (tmpList == null || tmpList.size() <= 0) {
                        result = (LabelOption) tmpLabels.get(0);
                    } else {
                        result = (LabelOption) tmpList.get(0);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Adds the entry behind the quick-entry field or a placeholder tap, then rebuilds the rows so
     * the entry gets a view. For most kinds the entry is found or created for the label named by
     * the title. Postal addresses and organizations use the pending label when one is set, and
     * otherwise add a plain new entry.
     */
    final void addFieldEntry() {
        Object entry;
        if (kind.mimeType != "vnd.android.cursor.item/postal-address_v2"
                && kind.mimeType != "vnd.android.cursor.item/organization") {
            LabelOption labelOption = findLabelByTitle();
            entry = ContactModelUtils.findEntry(entity, kind, labelOption);
        } else if (pendingLabel != null) {
            entry = ContactModelUtils.findEntry(entity, kind, pendingLabel);
        } else {
            entry = ContactModelUtils.addEntry(entity, kind);
        }

        rebuildEditors();
        updateAddButton();
        updateBackground();
        // Looks up the first field view of the new entry by its generated id. When it is found,
        // the typed quick-entry text moves into it, the field is cleared and focus follows.
        View newEntry = findViewById(idGenerator.getId(entity, kind, (ValuesDelta) entry, 0));
        if (newEntry != null) {
            ((EditText) newEntry).setText(inputField.getText());
            inputField.setText("");
            newEntry.requestFocus();
        }

        // A fresh postal/organization row hides its delete button until it has content;
        // onModelPositionChanged shows the button again.
        if ((kind.mimeType == "vnd.android.cursor.item/postal-address_v2" || kind.mimeType == "vnd.android.cursor.item/organization")
                && editorContainer.getChildCount() > 0) {
            GenericEditorView editor = (GenericEditorView) editorContainer.getChildAt(editorContainer.getChildCount() - 1);
            editor.setDeleteVisible(false);
            // The row takes the title text as its label and the pending label is consumed, so the
            // title can advance to the next suggestion.
            if (pendingLabel != null) {
                String editNum = titleView.getText().toString().trim();

                editor.setLabel(editNum);
                editor.label = pendingLabel;
                pendingLabel = null;
                LabelOption nextLabel = findNextLabel();
                if (nextLabel != null)
                    titleView.setText(getResources().getString(nextLabel.labelResId));
            }

        }

    }

    /**
     * Sets the title to the current label's text, or to the unknown string when no label is
     * current.
     */
    static void showSelectedLabel(KindSectionView view) {
        if (view.currentLabel == null) {
            view.titleView.setText(R.string.unknown);
        } else {
            view.titleView.setText(view.currentLabel.labelResId);
        }
    }

    @Override
    public final void onModelChanged() {
        // Called by rows after an edit, this refocuses the quick-entry field if it is shown. When
        // the last row is gone, it reopens the header and returns postal/organization sections to
        // their collapsed group title, so a placeholder tap can add a row again.
        if (editorContainer.getChildCount() >= 0) {
            if (inputField.getVisibility() == View.VISIBLE) {
                inputField.requestFocus();
            }
        }
        if (editorContainer.getChildCount() == 0) {
            if (header.getVisibility() == View.GONE) {
                header.setVisibility(View.VISIBLE);
            }
            if (kind.mimeType == "vnd.android.cursor.item/organization") {
                organizationExpanded = false;
                titleView.setText(getResources().getString(R.string.organizationLabelsGroup));
            }
            if (kind.mimeType == "vnd.android.cursor.item/postal-address_v2") {
                postalExpanded = false;
                titleView.setText(getResources().getString(R.string.postalLabelsGroup));
            }
        }
        updateAddButton();
        updateBackground();
        if (changeHandler != null)
            changeHandler.sendEmptyMessage(3);
    }

    @Override
    public final void onModelPositionChanged(int status) {
        // Only status 2 is handled. For postal/organization, a last row whose delete button is
        // hidden but whose fields are now filled is treated as committed. Its delete button
        // reappears, the header returns with the next suggested label, the expanded flag clears,
        // and the handler gets message 2. In every other status-2 case the handler simply gets
        // message 2.
        switch (status) {
        default:
            break;

        case 2:
            if ((kind.mimeType == "vnd.android.cursor.item/postal-address_v2" || kind.mimeType == "vnd.android.cursor.item/organization")
                    && editorContainer.getChildCount() > 0) {
                GenericEditorView editor = (GenericEditorView) editorContainer.getChildAt(editorContainer.getChildCount() - 1);

                if (editor.isDeleteHidden() && editor.hasFilledFields()) {
                    editor.setDeleteVisible(true);
                    if (header.getVisibility() == View.GONE) {
                        header.setVisibility(View.VISIBLE);
                        if (ContactModelUtils.hasLabels(kind)) {
                            LabelOption nextLabel = findNextLabel();
                            if (nextLabel != null)
                                titleView.setText(getResources().getString(nextLabel.labelResId));
                        }
                    }
                    if (kind.mimeType == "vnd.android.cursor.item/organization") {
                        organizationExpanded = false;
                    }
                    if (kind.mimeType == "vnd.android.cursor.item/postal-address_v2") {
                        postalExpanded = false;
                    }
                    if (changeHandler != null)
                        changeHandler.sendEmptyMessage(2);
                    return;
                }
            }
            if (changeHandler != null)
                changeHandler.sendEmptyMessage(2);
            break;

        }

    }

    public final void setChangeHandler(Handler handler) {
        changeHandler = handler;
    }

    /**
     * Must run after inflation. It stores the model, gives the section an id from the generator
     * with no entry and index -1, and configures the header for the mime type before building
     * rows.
     */
    public final void bind(DataKind kind, EntityDelta entity, boolean readOnly, ViewIdGenerator viewidgenerator) {
        this.kind = kind;
        this.entity = entity;
        this.readOnly = readOnly;
        idGenerator = viewidgenerator;
        int childId = idGenerator.getId(entity, kind, null, -1);
        setId(childId);
        titleView.setText(getResources().getString(kind.titleResId));
        titleView.setOnClickListener(this);
        // Nickname, note and website offer no label choice, so their titles are made unclickable.
        if ("vnd.android.cursor.item/nickname" == kind.mimeType) {
            inputField.setHint(R.string.edit_contact_nickname_hint);
            titleView.setOnClickListener(null);
        } else if ("vnd.android.cursor.item/note" == kind.mimeType) {
            inputField.setHint(R.string.edit_contact_note_hint);
            titleView.setOnClickListener(null);
        } else if ("vnd.android.cursor.item/website" == kind.mimeType) {
            inputField.setHint(R.string.edit_contact_cyber_hint);
            titleView.setOnClickListener(null);
            titleView.setBackgroundDrawable(null);
        } else if ("vnd.android.cursor.item/im" == kind.mimeType) {
            inputField.setHint(R.string.edit_contact_im_hint);
        } else if ("vnd.android.cursor.item/email_v2" == kind.mimeType) {
            inputField.setHint(R.string.business_public_email);
        } else if ("vnd.android.cursor.item/phone_v2" == kind.mimeType) {
            inputField.setHint(R.string.edit_contact_phone_hint);
            inputField.setInputType(InputType.TYPE_CLASS_PHONE);
        } else if ("vnd.android.cursor.item/organization" == kind.mimeType) {
            inputField.setHint(R.string.edit_contact_organization_hint);
        } else if ("vnd.android.cursor.item/postal-address_v2" == kind.mimeType) {
            inputField.setHint(R.string.edit_contact_postal_hint);
        }
        inputField.setHintTextColor(context.getResources().getColor(R.color.edit_contact_hint_color));

        // Postal address and organization have several fields. Instead of the single-line field,
        // they show a tappable placeholder label that opens a full row.
        if ("vnd.android.cursor.item/organization" != kind.mimeType && "vnd.android.cursor.item/postal-address_v2" != kind.mimeType) {
            inputField.addTextChangedListener(textWatcher);
            inputField.setCursorVisible(true);
            inputField.setFocusableInTouchMode(true);
            inputField.requestFocus();
        } else {
            nullLabel.setVisibility(View.VISIBLE);
            if ("vnd.android.cursor.item/organization" == kind.mimeType) {
                nullLabel.setHint(R.string.edit_contact_organization_hint);

            } else if ("vnd.android.cursor.item/postal-address_v2" == kind.mimeType) {
                nullLabel.setHint(R.string.edit_contact_postal_hint);
            }
            nullLabel.setHintTextColor(context.getResources().getColor(R.color.edit_contact_hint_color));
            inputField.setVisibility(View.GONE);
            nullLabel.setOnClickListener(this);
        }
        // Required kinds hide the header, since rebuildEditors always gives them a row.
        header.setVisibility(!kind.optional ? View.GONE : View.VISIBLE);
        rebuildEditors();
        updateAddButton();
        updateBackground();

        // Finally replaces the kind title with the label suggested for the next entry.
        if (ContactModelUtils.hasLabels(kind)) {
            LabelOption nextLabel = findNextLabel();
            if (nextLabel != null)
                titleView.setText(getResources().getString(nextLabel.labelResId));
        }
    }

    /**
     * True only when the entity exists, holds entries of this mime type, and at least one row
     * reports filled fields. Entries without a row are not checked.
     */
    public final boolean hasFilledEntries() {
        if (entity == null)
            return false;
        if (entity.containsMimeType(kind.mimeType)) {
            int childCount = editorContainer.getChildCount();
            for (int i = 0; i < childCount; i++) {
                GenericEditorView editor = (GenericEditorView) editorContainer.getChildAt(i);
                if (editor.hasFilledFields()) {
                    return true;
                }
            }

        }
        return false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        default:
            break;

        case R.id.kind_title:
            // Opens a dialog of the labels still available, passing the entry's current label or,
            // failing that, the one matching the title. KindChoiceClickListener receives the same
            // list that built the item strings.
            currentLabel = ContactModelUtils.findLabelFor(entity, kind);
            if (currentLabel == null) {
                currentLabel = findLabelByTitle();
            }

            List labelList = ContactModelUtils.getAvailableLabels(entity, kind, currentLabel);
            int length = labelList.size();
            String[] items = new String[length];
            for (int i = 0; i < length; i++)
                items[i] = context.getString(((LabelOption) labelList.get(i)).labelResId);
            KindChoiceClickListener ckl = new KindChoiceClickListener(this, labelList);
            SolnoraDialogBuilder builder = new SolnoraDialogBuilder(context);
            builder.setTitleRes(R.string.selectLabel);
            builder.setItemsList(items, ckl);
            builder.create().show();
            break;

        case R.id.content_is_null_label:
            // Acts only for an optional postal/organization section that is not yet expanded. The
            // flag is set before addFieldEntry runs, and the header stays hidden until the new row
            // is filled.
            if (kind.optional
                    && ((kind.mimeType == "vnd.android.cursor.item/organization" && !organizationExpanded) || (kind.mimeType == "vnd.android.cursor.item/postal-address_v2" && !postalExpanded))) {
                if (kind.mimeType == "vnd.android.cursor.item/organization")
                    organizationExpanded = true;
                if (kind.mimeType == "vnd.android.cursor.item/postal-address_v2")
                    postalExpanded = true;
                addFieldEntry();
                header.setVisibility(View.GONE);
            }
            break;

        }
    }

    @Override
    protected void onFinishInflate() {
        // Caches the child views that bind and the other methods depend on. It also creates the
        // text watcher that bind attaches to the quick-entry field.
        inflater = (LayoutInflater) getContext().getSystemService("layout_inflater");
        setDrawingCacheEnabled(true);
        setAlwaysDrawnWithCacheEnabled(true);
        editorContainer = (ViewGroup) findViewById(R.id.kind_editors);
        header = findViewById(R.id.kind_header);
        plusButton = (ImageView) findViewById(R.id.kind_plus);
        titleView = (TextView) findViewById(R.id.kind_title);
        inputField = (EditText) findViewById(R.id.content_is_null);
        nullLabel = (TextView) findViewById(R.id.content_is_null_label);
        textWatcher = new KindSectionTextWatcher(this);
    }
}
