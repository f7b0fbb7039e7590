/*
 * Edits one data row, a ValuesDelta of some DataKind, through a label button, one EditText per
 * column of the kind, a delete button and more/less buttons. bind copies the row's values into
 * freshly built fields and sets view ids from the ViewIdGenerator, while updateValue writes
 * changes back into the same ValuesDelta and tells the ContactModelListener. Picking a label
 * writes the chosen type into the kind's type column, delete marks the row deleted and detaches
 * this view, and more/less flip the expanded flag and rerun bind. onFinishInflate must run before
 * bind, and SavedState keeps the expanded flag and each field's visibility.
 */
package com.huawei.hotalk.contactedit.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnora.R;
import com.huawei.hotalk.contactedit.ContactUtils;
import com.huawei.hotalk.contactedit.model.ContactModelListener;
import com.huawei.hotalk.contactedit.model.ContactModelUtils;
import com.huawei.hotalk.contactedit.model.DataColumn;
import com.huawei.hotalk.contactedit.model.DataKind;
import com.huawei.hotalk.contactedit.model.EditorWidget;
import com.huawei.hotalk.contactedit.model.EntityDelta;
import com.huawei.hotalk.contactedit.model.EntityDelta.ValuesDelta;
import com.huawei.hotalk.contactedit.model.LabelOption;
import com.huawei.hotalk.contactedit.ui.ViewIdGenerator;
import com.huawei.hotalk.ui.alertdialog.SolnoraDialogBuilder;

import java.util.List;

public class GenericEditorView extends LinearLayout implements View.OnClickListener, EditorWidget {

	private boolean readOnly;
	LabelOption defaultLabel;
	private LinearLayout labelButton;
	/**
	 * The currently chosen label option; bind looks it up for kinds with fixed labels, and
	 * updateLabel fills in the kind's default when it is still null.
	 */
	protected LabelOption label;
	private TextView labelView;
	protected ViewGroup fieldsContainer;
	protected View deleteButton;
	private View lessButton;
	private View moreButton;
	protected DataKind kind;
	protected ValuesDelta values;
	private EntityDelta entity;
	/**
	 * Starts true and is flipped by the more and less buttons before each rebind.
	 */
	private boolean expanded = true;
	private ViewIdGenerator idGenerator;
	private LayoutInflater inflater;
	private ContactModelListener listener;
	Context context;

	public GenericEditorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	// Builds the dialog for entering a custom label
	static Dialog createCustomLabelDialog(GenericEditorView view) {
		EditText customLabel = new EditText(view.context);
		customLabel.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		customLabel.requestFocus();
		SolnoraDialogBuilder builder = new SolnoraDialogBuilder(view.context);
		builder.setTitleRes(R.string.customLabelPickerTitle);
		builder.setCustomView(customLabel);
		// The OK button hands both this view and the text box to CustomLabelClickListener; the
		// cancel button gets no listener.
		builder.setPositiveButtonRes(android.R.string.ok, new CustomLabelClickListener(view, customLabel));
		builder.setNegativeButtonRes(android.R.string.cancel, null);
		return builder.create();
	}

	/**
	 * Chooses the label text in this order: a custom value stored in the label's own column, then
	 * the label's resource string, then the kind's default label; when no default exists, the text
	 * is left unchanged.
	 */
	final void updateLabel() {
		// label is replaced by the kind's default only when it is null.
		if (label != null && label.labelColumn != null && values.getAsString(label.labelColumn) != null) {
			labelView.setText(values.getAsString(label.labelColumn));
		} else if (label != null) {
			labelView.setText(label.labelResId);
		} else if (ContactModelUtils.hasLabels(kind)) {
			final LabelOption findDefaultLabel = ContactModelUtils.getDefaultLabel(kind, false);
			if (findDefaultLabel != null) {
				if (label == null) {
					label = findDefaultLabel;
				}
				labelView.setText(getResources().getString(findDefaultLabel.labelResId));
				return;
			}
		}
	}

	/**
	 * Must run after onFinishInflate; the view itself takes generator index -1 and each field
	 * takes 0, 1, 2 and so on in column order, so every field gets its own id within the row.
	 */
	public final void bind(DataKind dataKind, ValuesDelta delta, EntityDelta entityDelta, boolean topLevelReadOnly, ViewIdGenerator viewIdGenerator) {
		kind = dataKind;
		values = delta;
		entity = entityDelta;
		readOnly = topLevelReadOnly;
		idGenerator = viewIdGenerator;
		setId(viewIdGenerator.getId(entity, dataKind, values, -1));
		final boolean enable=!readOnly;
		
		// For an invalid row only the visibility changes; fields, label and buttons are not
		// touched.
		if (!values.isValid()) {
			setVisibility(View.GONE);
		} else {

			// Show this editor and fill in values
			setVisibility(View.VISIBLE);
			// When isFixedLabel returns false, the label cannot be tapped and fixed text is used
			// for nicknames, notes and websites, with the divider hidden for the first two; when
			// it returns true, the selected label is looked up and shown through updateLabel.
			boolean hasLabel = ContactModelUtils.isFixedLabel(dataKind);
			labelButton.setVisibility(View.VISIBLE);
			if (!hasLabel) {
				labelButton.setOnClickListener(null);
				if (Nickname.CONTENT_ITEM_TYPE == dataKind.mimeType) {
					labelView.setText(R.string.nicknameLabelsGroup);
					findViewById(R.id.line_x_view).setVisibility(View.GONE);
				} else if (Note.CONTENT_ITEM_TYPE == dataKind.mimeType) {
					labelView.setText(R.string.label_notes);
					findViewById(R.id.line_x_view).setVisibility(View.GONE);
				} else if (Website.CONTENT_ITEM_TYPE == dataKind.mimeType) {
					labelView.setText(R.string.websiteLabelsGroup);
				}
			}
			labelView.setEnabled(enable);
			if (hasLabel) {
				label = ContactModelUtils.findSelectedLabel(values, dataKind);
				updateLabel();
			}

			// Create the fields here, clearing any existing ones.
			fieldsContainer.removeAllViews();

			// Build the fields.
			final int fieldsNum = dataKind.fields.size();

			// index feeds the per-field view id and counts up from 0 across the kind's columns.
			int index = 0;
			// Track whether any field may be collapsed
			boolean anyHideable = false;
			for (DataColumn dataField : (List<DataColumn>) dataKind.fields) {
				EditText field = (EditText) inflater.inflate(R.layout.item_editor_field, fieldsContainer, false);
				// A lone field gets a transparent background; with two or more fields, each keeps
				// the layout's default background.
				if (fieldsNum == 1) {
					field.setBackgroundResource(R.color.transparent);
				}

				field.setId(viewIdGenerator.getId(entityDelta, dataKind, values, index++));

				// Hints are chosen by the kind's MIME type first; the column's own hintRes is used
				// only for other kinds, and only when it is positive.
				if (Nickname.CONTENT_ITEM_TYPE == dataKind.mimeType) {
					field.setHint(R.string.edit_contact_nickname_hint);
				} else if (Note.CONTENT_ITEM_TYPE == dataKind.mimeType) {
					field.setHint(R.string.edit_contact_note_hint);
				} else if (Website.CONTENT_ITEM_TYPE == dataKind.mimeType) {
					field.setHint(R.string.edit_contact_cyber_hint);
				} else if (Im.CONTENT_ITEM_TYPE == dataKind.mimeType) {
					field.setHint(R.string.edit_contact_im_hint);
				} else if (Email.CONTENT_ITEM_TYPE == dataKind.mimeType) {
					field.setHint(R.string.business_public_email);
				} else if (Phone.CONTENT_ITEM_TYPE == dataKind.mimeType) {
					field.setHint(R.string.edit_contact_phone_hint);
				} else if (dataField.hintRes > 0) {
					field.setHint(dataField.hintRes);
				}
				field.setHintTextColor(context.getResources().getColor(R.color.edit_contact_hint_color));
				// Set inputType
				final int inputType = dataField.inputType;
				field.setInputType(inputType);
				// 3 equals InputType.TYPE_CLASS_PHONE, so fields with exactly that type also get
				// phone number formatting as the user types.
				if (inputType == 3) {
					field.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
				}
				field.setMinLines(dataField.minLines);

				// Read current value from state
				final String key = dataField.name;

				final String value = values.getAsString(key);
				// setText runs before the FieldTextWatcher is attached, so loading the stored
				// value is not reported as an edit.
				field.setText(value);

				// Prepare listener for writing changes
				field.addTextChangedListener(new FieldTextWatcher(GenericEditorView.this, key));

				// Hide an empty optional field while collapsed
				final boolean couldHide = !ContactUtils.isGraphicText(value) && dataField.collapsed;
				// A field is hidden only when expanded is true and couldHide holds; for example,
				// an empty collapsed column is GONE while expanded is true, and shows again once a
				// more/less click flips expanded.
				final boolean hideField = (expanded && couldHide);
				field.setVisibility(hideField ? View.GONE : View.VISIBLE);
				field.setEnabled(enable);
				// anyHideable stays true once any column could hide, and it decides whether the
				// more/less pair appears.
				anyHideable |= couldHide;

				fieldsContainer.addView(field);
			}
			// Hide more/less buttons if needed
			if (anyHideable) {
				// moreButton shows while expanded is true and lessButton while it is false, so
				// exactly one of the two is visible.
				moreButton.setVisibility(expanded ? View.VISIBLE : View.GONE);
				lessButton.setVisibility(expanded ? View.GONE : View.VISIBLE);
			} else {
				moreButton.setVisibility(View.GONE);
				lessButton.setVisibility(View.GONE);
			}
			moreButton.setEnabled(enable);
			lessButton.setEnabled(enable);

		}
	}

	public final void setListener(ContactModelListener listener) {
		this.listener = listener;
	}

	public final void setLabel(final String label) {
		if (label != null) {
			labelView.setText(label);
		}
	}

	/**
	 * Writes into the same ValuesDelta that bind read, so a later rebind shows the stored text; on
	 * each change the listener gets the argument 2.
	 */
	public final void updateValue(String key, String value) {
		values.put(key, value);
		if (listener != null) {
			listener.onModelPositionChanged(2);
		}

		// Postal and organization rows show their delete button again when a value changes, if it
		// was INVISIBLE.
		if ((StructuredPostal.CONTENT_ITEM_TYPE == kind.mimeType || Organization.CONTENT_ITEM_TYPE == kind.mimeType) && isDeleteHidden()) {
			setDeleteVisible(true);
		}
	}

	public final void setDeleteVisible(boolean visibility) {
		// INVISIBLE rather than GONE keeps the button's space, so the row layout does not shift.
		deleteButton.setVisibility(visibility ? View.VISIBLE : INVISIBLE);
	}

	public final boolean isDeleteHidden() {
		// Only INVISIBLE counts as hidden; a GONE button reports false.
		return deleteButton.getVisibility() == INVISIBLE;
	}

	/**
	 * Returns true at the first field with text, hidden fields included; it expects every child of
	 * fieldsContainer to be an EditText, as bind builds them.
	 */
	public final boolean hasFilledFields() {
		final int count = fieldsContainer.getChildCount();
		boolean hasFill = false;
		for (int i = 0; i < count; ++i) {
			if (!TextUtils.isEmpty(((EditText) fieldsContainer.getChildAt(i)).getText())) {
				hasFill = true;
				break;
			}
		}
		return hasFill;
	}

	/**
	 * The clicked position indexes the same list that was used to build the dialog items.
	 */
	class LabelChoiceClickListener implements android.content.DialogInterface.OnClickListener {

		final List labelList;

		public LabelChoiceClickListener(GenericEditorView genericEditorView, List list) {
			labelList = list;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			LabelOption option = (LabelOption) labelList.get(which);
			label = option;
			// Stores the option's type in the kind's type column so the choice is saved with the
			// row, then redraws the label.
			values.put(kind.typeColumn, option.type);
			updateLabel();
			dialog.dismiss();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.label: {
				// Available labels come from ContactModelUtils, given the entity and the current
				// label; each item shows its labelResId string in list order.
				final List lableList = ContactModelUtils.getAvailableLabels(entity, kind, label);
				final int len = lableList.size();
				String itemList[] = new String[len];
				for (int i = 0; i < len; ++i) {
					itemList[i] = context.getString(((LabelOption) lableList.get(i)).labelResId);
				}
				DialogInterface.OnClickListener clickListener = new LabelChoiceClickListener(this, lableList);
				SolnoraDialogBuilder builder = new SolnoraDialogBuilder(context);
				builder.setTitleRes(R.string.selectLabel);
				builder.setItemsList(itemList, clickListener);
				Dialog labelDialog = builder.create();
				labelDialog.show();
				break;
			}
			case R.id.edit_delete: {
				// The row is marked deleted before the view leaves its parent, so the listener's
				// onModelChanged already sees the deletion.
				values.markDeleted();
				ViewGroup viewGroup = (ViewGroup) getParent();
				if (viewGroup != null && viewGroup.getChildCount() > 0) {
					viewGroup.removeView(this);
				}
				if (listener != null) {
					listener.onModelChanged();
				}
				break;
			}
			case R.id.edit_more:
			case R.id.edit_less: {
				// Flipping expanded and rebinding rebuilds all fields from values, which changes
				// which empty collapsed fields are hidden.
				expanded = !expanded;
				bind(kind, values, entity, readOnly, idGenerator);
				break;
			}
		}
	}

	/**
	 * Finds the label, the fields container and the buttons, and registers this view as their
	 * click listener; every other method relies on these being set.
	 */
	@Override
	protected void onFinishInflate() {
		inflater = (LayoutInflater)getContext().getSystemService("layout_inflater");
		labelButton = (LinearLayout) findViewById(R.id.label);
		labelButton.setOnClickListener(this);
		labelView = (TextView) findViewById(R.id.edit_label);
		fieldsContainer = (ViewGroup) findViewById(R.id.edit_fields);
		deleteButton = findViewById(R.id.edit_delete);
		deleteButton.setOnClickListener(this);
		moreButton = findViewById(R.id.edit_more);
		moreButton.setOnClickListener(this);
		lessButton = findViewById(R.id.edit_less);
		lessButton.setOnClickListener(this);
	}

	/* (non-Javadoc)
	 * @see android.view.View#onRestoreInstanceState(android.os.Parcelable)
	 */
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Expects the SavedState built by onSaveInstanceState.
		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());
		expanded = ss.expanded;

		// Show or hide each expanded field.
		final int fieldCount = Math.min(fieldsContainer.getChildCount(), ss.fieldVisibilities.length);
		for (int i = 0; i < fieldCount; i++) {
			fieldsContainer.getChildAt(i).setVisibility(ss.fieldVisibilities[i]);
		}
	}

	/* (non-Javadoc)
	 * @see android.view.View#onSaveInstanceState()
	 */
	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);
		ss.expanded = expanded;
		// Records each field's current visibility by position, in the order that restore applies
		// them.
		final int fieldCount = fieldsContainer.getChildCount();
		ss.fieldVisibilities = new int[fieldCount];
		for (int i = 0; i < fieldCount; i++) {
			ss.fieldVisibilities[i] = fieldsContainer.getChildAt(i).getVisibility();
		}

		return ss;
	}

	/**
	 * Switches only the label text, each field and the more/less buttons; the delete button and
	 * the label button keep their state.
	 */
	@Override
	public void setEnabled(boolean enable) {
		labelView.setEnabled(enable);
		final int getChildCount = fieldsContainer.getChildCount();
		for (int i = 0; i < getChildCount; i++) {
			fieldsContainer.getChildAt(i).setEnabled(enable);
		}
		moreButton.setEnabled(enable);
		lessButton.setEnabled(enable);
	}

	/**
	 * Saves field visibilities as a count followed by the array, then expanded. The reader must take
	 * the count, allocate, then call readIntArray, matching the order in writeToParcel.
	 */
	static class SavedState extends View.BaseSavedState {

	    /**
	     * Android finds the creator through this public static CREATOR field when it unparcels the
	     * state.
	     */
	    public static final Parcelable.Creator CREATOR = new GenericSavedStateCreator();
	    public boolean expanded;
	    public int[] fieldVisibilities;

	    SavedState(Parcel parcel) {
	        this(parcel, (byte) 0);
	    }

	    /**
	     * readIntArray also reads back the length that writeIntArray stored and expects it to
	     * match the array allocated from the count.
	     */
	    private SavedState(Parcel in, byte b) {
	        super(in);
	        fieldVisibilities = new int[in.readInt()];
	        in.readIntArray(fieldVisibilities);
	        expanded = in.readInt() != 0;
	    }

	    SavedState(Parcelable parcelable) {
	        super(parcelable);
	    }

	    @Override
	    public void writeToParcel(Parcel parcel, int flags) {
	        super.writeToParcel(parcel, flags);
	        // fieldVisibilities must be non-null here, which onSaveInstanceState ensures; for
	        // example, fields VISIBLE and GONE with expanded true write 2, the array 0 and 8, then
	        // 1.
	        parcel.writeInt(fieldVisibilities.length);
	        parcel.writeIntArray(fieldVisibilities);
	        parcel.writeInt(expanded ? 1 : 0);
	    }
	}
}
