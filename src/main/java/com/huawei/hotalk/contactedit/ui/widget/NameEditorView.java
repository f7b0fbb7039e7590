/*
 * Edits a contact's structured name in two interchangeable layouts: one full-name field, or three
 * separate fields for family, middle and given name. bind reads the given (data2), family (data3)
 * and middle (data5) columns, fills both layouts and only then attaches the text watchers.
 * updateField takes a field key and new text and writes the changed columns back into the
 * ValuesDelta. It then rewrites the other layout with its watchers detached and notifies the
 * listener and the handler. The triangle buttons switch which layout is visible.
 */
package com.huawei.hotalk.contactedit.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.solnora.R;
import com.huawei.hotalk.contactedit.model.ContactModelListener;
import com.huawei.hotalk.contactedit.model.DataColumn;
import com.huawei.hotalk.contactedit.model.DataKind;
import com.huawei.hotalk.contactedit.model.EditorWidget;
import com.huawei.hotalk.contactedit.model.EntityDelta;
import com.huawei.hotalk.contactedit.model.EntityDelta.ValuesDelta;
import com.huawei.hotalk.contactedit.ui.ViewIdGenerator;

import java.util.List;

public class NameEditorView extends LinearLayout implements View.OnClickListener, EditorWidget {

    private EditText prefixEdit;

    private EditText infixEdit;

    private EditText suffixEdit;

    private EditText fullNameEdit;

    private LinearLayout fullNameLayout;

    private LinearLayout separateNameLayout;

    private ImageView separateTriangle;

    private ImageView fullNameTriangle;

    /**
     * Cached name parts, empty by default. They mirror the data2, data3 and data5 columns and feed
     * buildDisplayName.
     */
    private String givenName = "";

    private String familyName = "";

    private String middleName = "";

    /**
     * Receives message 2 carrying the name mime type after each update; it may be null.
     */
    private Handler handler;

    private LayoutInflater inflater;

    private LinearLayout contentLayout;

    private TextWatcher prefixWatcher;

    private TextWatcher infixWatcher;

    private TextWatcher suffixWatcher;

    private TextWatcher fullNameWatcher;

    private ContactModelListener listener;

    private DataKind kind;

    private boolean readOnly;

    private ViewIdGenerator idGenerator;

    private EntityDelta entity;

    private ValuesDelta values;

    private Context context;

    public NameEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Joins family, middle and given name in that order, with a space after each non-empty part
     * before the given name. Family Smith, middle Lee and given John give "Smith Lee John"; a
     * family name alone gives "Smith" followed by a space.
     */
    private String buildDisplayName() {
        StringBuilder displayName = new StringBuilder();

        if (familyName != null && !familyName.equals("")) {
            displayName.append(familyName);
            displayName.append(" ");
        }

        if (middleName != null && !middleName.equals("")) {
            displayName.append(middleName);
            displayName.append(" ");
        }

        if (givenName != null && !givenName.equals("")) {
            displayName.append(givenName);
        }

        return displayName.toString();
    }

    public final void setHandler(Handler handler) {
        this.handler = handler;
    }

    public final void bind(DataKind kind, ValuesDelta values, EntityDelta entity, boolean readOnly,
            ViewIdGenerator vig) {
        this.kind = kind;
        this.values = values;
        this.entity = entity;
        this.readOnly = readOnly;
        idGenerator = vig;
        int childId = idGenerator.getId(entity, kind, values, -1);
        setId(childId);

        setVisibility(View.VISIBLE);

        // Only non-null values overwrite the cached parts, so a missing column keeps the previous
        // value or the empty default.
        for (DataColumn deleteCol : (List<DataColumn>) kind.fields) {
            String column = deleteCol.name;
            String value = values.getAsString(column);

            if ("data2".equalsIgnoreCase(column) && value != null) {
                givenName = value;
            }

            if ("data3".equalsIgnoreCase(column) && value != null) {
                familyName = value;
            }

            if ("data5".equalsIgnoreCase(column) && value != null) {
                middleName = value;
            }
        }
        fullNameEdit.setText(buildDisplayName());
        prefixEdit.setText(familyName);
        infixEdit.setText(middleName);
        suffixEdit.setText(givenName);
        // The watchers are attached after the fields are filled, so the initial setText calls are
        // not reported as edits.
        fullNameEdit.addTextChangedListener(fullNameWatcher);
        prefixEdit.addTextChangedListener(prefixWatcher);
        infixEdit.addTextChangedListener(infixWatcher);
        suffixEdit.addTextChangedListener(suffixWatcher);

    }

    /**
     * changedField is family, given, middle or name; any other key writes nothing but still
     * notifies. A change to a separate field updates its column and rebuilds the full name, while
     * a full-name change re-splits the text into the three parts.
     */
    public final void updateField(String changedField, String text) {
        String newDisplayName;
        if (changedField.equals("family")) {
            values.put("data3", text);
            familyName = text;
            newDisplayName = buildDisplayName();
            if (newDisplayName != null) {
                // Detaching the watcher keeps this programmatic setText from reaching the
                // full-name watcher.
                fullNameEdit.removeTextChangedListener(fullNameWatcher);
                fullNameEdit.setText(newDisplayName);
                fullNameEdit.addTextChangedListener(fullNameWatcher);
            }
        } else if (changedField.equals("given")) {
            values.put("data2", text);
            givenName = text;
            newDisplayName = buildDisplayName();
            if (newDisplayName != null) {
                fullNameEdit.removeTextChangedListener(fullNameWatcher);
                fullNameEdit.setText(newDisplayName);
                fullNameEdit.addTextChangedListener(fullNameWatcher);
            }
        } else if (changedField.equals("middle")) {
            values.put("data5", text);
            middleName = text;
            newDisplayName = buildDisplayName();
            if (newDisplayName != null) {
                fullNameEdit.removeTextChangedListener(fullNameWatcher);
                fullNameEdit.setText(newDisplayName);
                fullNameEdit.addTextChangedListener(fullNameWatcher);
            }
        } else if (changedField.equals("name")) {
            // Splits on single spaces. One word is the given name; two words are family then
            // given; three are family, middle, given.
            String display = text.trim();
            String[] displayNameArray;
            int nameLength;
            givenName = "";
            middleName = "";
            familyName = "";
            prefixEdit.removeTextChangedListener(prefixWatcher);
            infixEdit.removeTextChangedListener(infixWatcher);
            suffixEdit.removeTextChangedListener(suffixWatcher);
            if (display != null && !display.equals("")) {
                displayNameArray = display.split(" ");
                nameLength = displayNameArray.length;
                switch (nameLength) {
                default:
                    // With four or more words, the last is the family name and the one before it
                    // is the middle name. All text before those two, including the space after it,
                    // becomes the given name, so "A B C D" gives given "A B " (with the trailing
                    // space), middle C and family D.
                    givenName = display.substring(0, display.length() - displayNameArray[nameLength - 1].length()
                            - 1 - displayNameArray[nameLength - 2].length());
                    middleName = displayNameArray[nameLength - 2];
                    familyName = displayNameArray[nameLength - 1];
                    break;

                case 1:
                    givenName = display;
                    break;

                case 2:
                    givenName = displayNameArray[1];
                    familyName = displayNameArray[0];
                    break;

                case 3:
                    givenName = displayNameArray[2];
                    middleName = displayNameArray[1];
                    familyName = displayNameArray[0];
                    break;
                }
            }
            // All three columns are written even when the full name is empty, which sets each of
            // them to the empty string.
            values.put("data3", familyName);
            values.put("data2", givenName);
            values.put("data5", middleName);
            prefixEdit.setText(familyName);
            infixEdit.setText(middleName);
            suffixEdit.setText(givenName);
            prefixEdit.addTextChangedListener(prefixWatcher);
            infixEdit.addTextChangedListener(infixWatcher);
            suffixEdit.addTextChangedListener(suffixWatcher);
        }

        if (listener != null) {
            // Status 2 is the code that KindSectionView.onModelPositionChanged acts on.
            listener.onModelPositionChanged(2);
        }

        if (handler != null) {
            Message msg = new Message();
            msg.what = 2;
            // The name mime type in msg.obj identifies the changed kind to the handler.
            msg.obj = "vnd.android.cursor.item/name";
            handler.sendMessage(msg);
        }

    }

    @Override
    public void onClick(View view) {
        // Each triangle swaps the visible layout and focuses its first field. A tap while the
        // target layout already shows does nothing.
        switch (view.getId()) {
        default:
            break;
        case R.id.edit_contact_fullnametriangle:
            if (separateNameLayout != null) {
                if (separateNameLayout.getVisibility() == View.GONE) {
                    fullNameLayout.setVisibility(View.GONE);
                    separateNameLayout.setVisibility(View.VISIBLE);
                    prefixEdit.requestFocus();
                }
            }
            break;
        case R.id.edit_contact_separatename_triangle:
            if (fullNameLayout != null) {
                if (fullNameLayout.getVisibility() == View.GONE) {
                    separateNameLayout.setVisibility(View.GONE);
                    fullNameLayout.setVisibility(View.VISIBLE);
                    fullNameEdit.requestFocus();
                }
            }
            break;
        }
    }

    @Override
    protected void onFinishInflate() {
        // Inflates the name layout into this view and looks up its fields, all of which bind
        // needs. The separate-name layout starts hidden so the full-name field shows first, and
        // the watchers are created here but attached only in bind.
        super.onFinishInflate();
        inflater = (LayoutInflater) getContext().getSystemService("layout_inflater");
        contentLayout = (LinearLayout) inflater.inflate(R.layout.item_name_view, this);

        fullNameLayout = (LinearLayout) contentLayout.findViewById(R.id.edit_contact_fullnamelayout);
        fullNameEdit = (EditText) contentLayout.findViewById(R.id.edit_contact_fullnamelabel);
        fullNameTriangle = (ImageView) contentLayout.findViewById(R.id.edit_contact_fullnametriangle);
        separateNameLayout = (LinearLayout) contentLayout.findViewById(R.id.edit_contact_separatenamelayout);
        prefixEdit = (EditText) contentLayout.findViewById(R.id.edit_contact_separatename_prefix);
        infixEdit = (EditText) contentLayout.findViewById(R.id.edit_contact_separatename_infix);
        suffixEdit = (EditText) contentLayout.findViewById(R.id.edit_contact_separatename_suffix);
        separateTriangle = (ImageView) contentLayout.findViewById(R.id.edit_contact_separatename_triangle);

        separateNameLayout.setVisibility(View.GONE);

        fullNameTriangle.setOnClickListener(this);
        separateTriangle.setOnClickListener(this);

        prefixWatcher = new FamilyNameWatcher(this);
        infixWatcher = new MiddleNameWatcher(this);
        suffixWatcher = new GivenNameWatcher(this);
        fullNameWatcher = new DisplayNameWatcher(this);
    }

}
