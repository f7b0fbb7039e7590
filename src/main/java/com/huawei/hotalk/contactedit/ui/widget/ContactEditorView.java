/*
 * Edits one raw contact: bind fills a name editor, a photo editor, and per-kind sections built
 * from the account type's visible kinds, splitting them into a general section and a collapsible
 * secondary one. Besides the entity, bind reads the contact's groups from LocalContactCache and
 * keeps group names with a parallel array of selected flags, which the group dialog edits and
 * turns back into a comma-joined label. Clicks on the account row, the group row and the secondary
 * toggle all go through onClick. onFinishInflate must run before bind, since it looks up every
 * child view that bind touches, and SavedState carries the expanded state of the secondary
 * section.
 */
package com.huawei.hotalk.contactedit.ui.widget;

import android.accounts.Account;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvitro.android.util.log.Logger;
import com.solnora.R;
import com.huawei.hotalk.contactedit.ContactUtils;
import com.huawei.hotalk.contactedit.model.AccountType;
import com.huawei.hotalk.contactedit.model.ContactModelUtils;
import com.huawei.hotalk.contactedit.model.DataKind;
import com.huawei.hotalk.contactedit.model.EntityDelta;
import com.huawei.hotalk.contactedit.model.EntityDelta.ValuesDelta;
import com.huawei.hotalk.contactedit.model.Sources;
import com.huawei.hotalk.contactedit.ui.ViewIdGenerator;
import com.huawei.hotalk.logic.contact.LocalContactCache;
import com.huawei.hotalk.logic.contact.group.ContactGroupManager;
import com.huawei.hotalk.logic.contact.group.GroupInfo;
import com.huawei.hotalk.logic.model.ContactRecord;
import com.huawei.hotalk.ui.alertdialog.SolnoraDialogBuilder;

import java.util.ArrayList;
import java.util.List;

public class ContactEditorView extends BaseContactEditorView implements View.OnClickListener {

	/**
	 * Copied from the account type on each bind; when set, it hides the name editor, the general
	 * section and the secondary toggle, and keeps kind sections from being built.
	 */
	private boolean readOnly;
	private View photoStub;
	/**
	 * Passed on to the name editor and to every kind section during bind, so setHandler must come
	 * before bind for them to receive it.
	 */
	Handler handler;
	private View colorBar;
	private TextView readOnlyLabel;
	private NameEditorView nameEditor;
	private TextView readOnlyName;
	private ViewGroup generalSection, secondarySection;
	private TextView secondaryToggle;
	private Drawable expandIcon, collapseIcon;
	private boolean secondaryExpanded;
	private LinearLayout accountView, groupView;
	TextView accountInfo, groupInfo;
	/**
	 * Raw contact id from the entity's _ID column; it is -1 until bind runs, and it is what
	 * getContactId returns.
	 */
	long rawContactId=-1;
	/**
	 * Aggregate contact id resolved from rawContactId, used to look up the cached record and its
	 * groups.
	 */
	private long contactId=-1;
	private ContactRecord contactInfo=null;
	/**
	 * Group names other than the defaults, by position; groupSelected has the same length and
	 * marks which of them the contact belongs to.
	 */
	ArrayList groupNames=null;
	ArrayList groupList=new ArrayList();
	boolean[] groupSelected = null;
	private Context context;

	public ContactEditorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	/**
	 * Stores forceExpand as the expanded flag even when the toggle ends up hidden, so
	 * onSaveInstanceState keeps it. The toggle and the secondary section appear only when the
	 * editor is writable and the section has children; otherwise both are GONE whatever
	 * forceExpand is. When they are shown, true picks the collapse icon and a visible section, and
	 * false picks the expand icon and a gone section.
	 */
	private void updateSecondary(boolean forceExpand) {
		secondaryExpanded = forceExpand;

		if (!readOnly && secondarySection.getChildCount() > 0) {
			secondaryToggle.setVisibility(View.VISIBLE);
			secondaryToggle.setCompoundDrawablesWithIntrinsicBounds(
					forceExpand ? collapseIcon : expandIcon, null, null, null);
			secondaryToggle
					.setText(forceExpand ? R.string.edit_secondary_collect
							: R.string.edit_secondary_collapse);
			secondarySection.setVisibility(forceExpand ? View.VISIBLE
					: View.GONE);
		} else {
			secondaryToggle.setVisibility(View.GONE);
			secondarySection.setVisibility(View.GONE);
		}
	}
	
	@Override
	public final long getContactId() {
		return rawContactId;
	}

	@Override
	public final void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	/**
	 * Clears both sections first, so a rebind never stacks editors; with a null entity or type the
	 * sections stay empty and every other view keeps its old state.
	 */
	@Override
	public final void bind(EntityDelta entity, final AccountType type, final ViewIdGenerator vig) {
		generalSection.removeAllViews();
		secondarySection.removeAllViews();
		if (entity != null && type != null) {
			this.setId(vig.getId(entity, null, null, -1));
			readOnly = type.readOnly;
			// Makes sure a structured name entry exists, so the name branch in the loop below
			// always has an entry to bind or read.
			ContactModelUtils.ensureEntry(entity, type, StructuredName.CONTENT_ITEM_TYPE);
			ValuesDelta valuesDelta = entity.getValues();
			final String accountName = valuesDelta.getAsString(RawContacts.ACCOUNT_NAME);
			final CharSequence displayLabel = type.getDisplayLabel(context);
			// Falls back to the account_phone string when the type has no display label; only the
			// read-only label uses this value.
			final CharSequence accountType = TextUtils.isEmpty(displayLabel) ? context.getString(R.string.account_phone) : displayLabel;
			if (!TextUtils.isEmpty(accountName)) {
				accountInfo.setText(accountName);
			} else {
				accountInfo.setText(R.string.account_in_phone);
			}
			rawContactId = valuesDelta.getAsLong(BaseColumns._ID);
			// Resolves the aggregate contact through the content resolver, which needs
			// rawContactId to be set on the line before.
			contactId = ContactUtils.getContactId(context.getContentResolver(), rawContactId);
			LocalContactCache.getInstance(context);
			ContactGroupManager source = LocalContactCache.getSource();
			if (source == null) {
				groupNames = new ArrayList();
			} else {
				groupNames = source.getGroupNamesExcludingDefaults();
			}

			// Allocated afresh on each bind so its length always matches groupNames; every flag
			// starts false.
			groupSelected = new boolean[groupNames.size()];

			// The cast to int narrows the long id for the cache lookup.
			contactInfo = LocalContactCache.getInstance(context)
					.findContactById((int) contactId);
			final StringBuilder gps = new StringBuilder();
			// Marks each position whose name matches one of the contact's groups and builds the
			// label text; for example, groups Family and Work set the flags at their positions and
			// give the text Family,Work once the trailing comma is removed below.
			if (contactInfo!=null && contactInfo.groups != null) {
				final ArrayList checkedStrings = new ArrayList();
				final ArrayList<GroupInfo> contactGroups=(ArrayList<GroupInfo>) contactInfo.groups;
				for(final GroupInfo group : contactGroups) {
					checkedStrings.add(group.getName());
					gps.append(group.getName()).append(",");
				}
				final int len = groupNames.size();
				for (int i = 0; i < len; ++i) {
					final String groupName = (String) groupNames.get(i);
					if (checkedStrings.contains(groupName)) {
						groupSelected[i] = true;
					}
				}
			}
			// When the contact has no groups, gps stays empty and the upgroup string is shown
			// instead.
			if (gps.length() != 0) {
				gps.deleteCharAt(gps.length()-1);
				groupInfo.setText(gps.toString());
			} else {
				groupInfo.setText(R.string.upgroup);
			}

			AccountType pickAccount = type;

			ContactModelUtils.ensureEntry(entity, pickAccount, Photo.CONTENT_ITEM_TYPE);
			// hasPhoto depends only on whether the account type defines a photo kind, not on
			// whether a photo is set.
			hasPhoto = pickAccount.getKind(Photo.CONTENT_ITEM_TYPE) != null;
			photoEditor.setVisibility(hasPhoto ? View.VISIBLE : View.GONE);
			photoEditor.setEnabled(!readOnly);
			nameEditor.setEnabled(!readOnly);
			// Read-only mode swaps the name editor and the general section for the plain name and
			// for a label naming the account type.
			if (readOnly) {
				generalSection.setVisibility(View.GONE);
				nameEditor.setVisibility(View.GONE);
				readOnlyLabel.setVisibility(View.VISIBLE);
				readOnlyLabel.setText(context.getString(R.string.contact_read_only, accountType));
				readOnlyName.setVisibility(View.VISIBLE);
			} else {
				generalSection.setVisibility(View.VISIBLE);
				nameEditor.setVisibility(View.VISIBLE);
				readOnlyLabel.setVisibility(View.GONE);
				readOnlyName.setVisibility(View.GONE);
			}
			boolean multiples = false;
			// Only visible kinds get editors, and the order returned by getKinds decides the order
			// of the sections.
			for (DataKind dataKind : (ArrayList<DataKind>) type.getKinds()) {
				if (dataKind.visible) {
					final String mimeType = dataKind.mimeType;
					Logger.debug("Editor", mimeType);
					if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)){
						final ValuesDelta dataEntry = entity.getEntry(mimeType);
						// When writable, the name editor binds to the entry and gets the current
						// handler; when read-only, the name's DATA1 value is copied as plain text.
						if (!readOnly){
							nameEditor.bind(dataKind, dataEntry, entity, readOnly, vig);
							nameEditor.setHandler(handler);
							continue;
						}						
						final String dataValue = dataEntry.getAsString(StructuredName.DATA1);
						readOnlyName.setText(dataValue);
						continue;
					}

					if (Photo.CONTENT_ITEM_TYPE.equals(mimeType)) {
						final ValuesDelta dataEntry = entity.getEntry(mimeType);
						photoEditor.bind(dataKind, dataEntry, entity, readOnly, vig);
						// The photo area stays visible while editing, and in read-only mode only
						// if the photo editor reports a photo.
						if (!readOnly || photoEditor.hasPhoto()) {
							photoStub.setVisibility(View.VISIBLE);
						} else {
							photoStub.setVisibility(View.GONE);
						}
						continue;
					}
					
					// Group membership gets no section here; groups are shown and chosen through
					// the group row and its dialog.
					if (GroupMembership.CONTENT_ITEM_TYPE.equals(mimeType)) {
						continue;						
					}

					// Skip this section if there are no fields
					if (readOnly || dataKind.fields == null) continue;
					// Kinds flagged secondary go into the collapsible section, and all others into
					// the general one.
					ViewGroup container = dataKind.secondary ? secondarySection : generalSection;

					// Build editor and add to section
					KindSectionView kindSectionView = (KindSectionView) inflater.inflate(R.layout.item_kind_section, container, false);
					kindSectionView.bind(dataKind, entity, readOnly, vig);

					// Expand the secondary sections if any of them has entries
					multiples = (dataKind.secondary && kindSectionView
									.hasFilledEntries())
							|| multiples;
					kindSectionView.setChangeHandler(handler);
					container.addView(kindSectionView);
				}
			}
			// Runs after all sections are added, because updateSecondary checks the secondary
			// child count; it expands the section when any secondary kind already has filled
			// entries.
			updateSecondary(multiples);
		}
	}
	
	/**
	 * Cancelling the account dialog runs no code here; the displayed account name stays as it was.
	 */
	class DialogCancelListener implements android.content.DialogInterface.OnCancelListener {

		public DialogCancelListener(ContactEditorView contactEditorView) {
		}

		@Override
		public void onCancel(DialogInterface dialog) {
		}
	}

	/**
	 * Maps the chosen item position back to the account list that built the item names, so both
	 * must share one order; only the shown account name changes, not the entity.
	 */
	class AccountChoiceClickListener implements android.content.DialogInterface.OnClickListener {

		private final List accountList;

		public AccountChoiceClickListener(ContactEditorView contactEditorView, List list) {
			accountList = list;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			Account account = (Account) accountList.get(which);
			accountInfo.setText(account.name);
			dialog.dismiss();
		}
	}
	
	/**
	 * Per-item checks are not handled here; GroupSelectionClickListener reads the same selections
	 * array that setMultiChoiceItems received.
	 */
	private class MultiChoiceLogListener implements
			DialogInterface.OnMultiChoiceClickListener {

		public MultiChoiceLogListener(ContactEditorView contactEditorView) {
		}

		@Override
		public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		}
	}
	/**
	 * Run by the positive button: it copies any flag that differs into groupSelected and, if at
	 * least one did, rebuilds the comma-joined group text.
	 */
	private class GroupSelectionClickListener implements
			DialogInterface.OnClickListener {
		private boolean[] checkedItems = null;

		public GroupSelectionClickListener(ContactEditorView contactEditorView,
				boolean[] checkedItems) {
			this.checkedItems = checkedItems;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			final int len = groupNames.size();
			boolean changed = false;
			for (int i = 0; i < len; ++i) {
				if (checkedItems[i] != groupSelected[i]) {
					groupSelected[i] = checkedItems[i];
					changed = true;
				}
			}

			if (changed) {
				final StringBuilder sb = new StringBuilder();
				for (int i = 0; i < len; i++) {
					if (groupSelected[i]) {
						sb.append((String)groupNames.get(i)).append(",");
					}
				}
				// Drops the trailing comma, so Family,Work, becomes Family,Work; with no group
				// selected the text becomes empty, not the upgroup string.
				if (sb.length() != 0) {
					sb.deleteCharAt(sb.length() - 1);
				}
				groupInfo.setText(sb.toString());
				// dismiss is only reached when at least one flag changed.
				dialog.dismiss();
			}
		}
	}


	/**
	 * Dispatches by view id to handle the account row, the group row and the secondary toggle,
	 * each of which is registered in onFinishInflate.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.account:{
				Log.e("ContactEditorView", "in account information");
				context.getSystemService("layout_inflater");
				Sources.getInstance(context);
				// Item names are taken in list order, so a picked position indexes the same
				// account in AccountChoiceClickListener.
				ArrayList accountList = Sources.getInstance(context).getAccounts();
				final int len = accountList.size();
				final String itemList[] = new String[len];
				for(int i=0;i<len;i++){
					itemList[i] = ((Account)accountList.get(i)).name;
				}
				DialogInterface.OnClickListener clickListener = new AccountChoiceClickListener(this, accountList);
				DialogInterface.OnCancelListener cancelListener = new DialogCancelListener(this);
				SolnoraDialogBuilder builder = new SolnoraDialogBuilder(context);
				builder.setTitleRes(R.string.dialog_new_contact_account);
				builder.setItemsList(itemList, clickListener);
				builder.setOnCancelListener(cancelListener);
				Dialog dialog = builder.create();
				dialog.show();
				break;
			}
			case R.id.group: {
				final SolnoraDialogBuilder builder = new SolnoraDialogBuilder(context);
				// Works on a copy, so groupSelected changes only when the positive button applies
				// it; groupSelected is created by bind, so the group row needs a bind first.
				final int len = groupSelected.length;
				boolean selections[] = new boolean[len];
				for (int i = 0; i < len; ++i) {
					if (groupSelected[i]) {
						selections[i] = true;
					} else
						selections[i] = false;
				}
				final DialogInterface.OnMultiChoiceClickListener logChecked = new MultiChoiceLogListener(this);
				final DialogInterface.OnClickListener selectionClick = new GroupSelectionClickListener(
						this, selections);
				builder.setTitleRes(R.string.group_choose);
				// Item positions match groupNames, which lets flag i refer to groupNames.get(i).
				builder.setMultiChoiceItems((CharSequence[]) groupNames.toArray(new String[0]),
						selections, logChecked);
				builder.setPositiveButton("确定", selectionClick);
				Dialog dialog1 = builder.create();
				dialog1.show();
				break;			
			}
			case R.id.head_secondary: {
				// Toggles from the section's current visibility, not from the stored expanded
				// flag.
				updateSecondary(secondarySection.getVisibility() != View.VISIBLE);
				break;			
			}
		}
	}

	/**
	 * Looks up every child view and wires the click listeners; bind, updateSecondary and the
	 * setters use these fields, so this must have run first.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		inflater = (LayoutInflater)getContext().getSystemService("layout_inflater");
		photoEditor = (PhotoEditorView) findViewById(R.id.edit_photo);
		photoStub = findViewById(R.id.stub_photo);
		// The photo size in pixels becomes the name editor's minimum height, so the name row is at
		// least as tall as the photo.
		final int dimensionPixelSize = getResources().getDimensionPixelSize(R.dimen.edit_photo_size);
		readOnlyLabel = (TextView) findViewById(R.id.edit_read_only);
		nameEditor = (NameEditorView) findViewById(R.id.edit_name2);
		nameEditor.setMinimumHeight(dimensionPixelSize);
		readOnlyName = (TextView) findViewById(R.id.read_only_name);

		generalSection = (ViewGroup) findViewById(R.id.sect_general);
		secondarySection = (ViewGroup) findViewById(R.id.sect_secondary);

		colorBar = findViewById(R.id.color_bar);

		accountView=(LinearLayout)findViewById(R.id.account);
		accountView.setOnClickListener(this);
		accountInfo=(TextView)findViewById(R.id.account_info);
		// Set up GroupView
		groupView=(LinearLayout)findViewById(R.id.group);
		groupView.setOnClickListener(this);
		groupInfo=(TextView)findViewById(R.id.group_info);
		// Pre-load the images for toggling secondary kinds
		secondaryToggle = (TextView) findViewById(R.id.head_secondary);
		secondaryToggle.setOnClickListener(this);
		Resources resources = getResources();
		collapseIcon = resources.getDrawable(R.drawable.editor_pack_up);
		expandIcon = resources.getDrawable(R.drawable.button_right);
		// Called last because it needs secondarySection and secondaryToggle; it starts collapsed,
		// and while the secondary section is empty the toggle is hidden.
		updateSecondary(false);		
	}
	/**
	 * Expects the SavedState made by onSaveInstanceState; it reapplies the expanded flag through
	 * updateSecondary, which still hides the section if it has no children.
	 */
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());
		updateSecondary(ss.expanded);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);
		ss.expanded = secondaryExpanded;
		return ss;
	}

	/**
	 * Carries the secondary expanded flag after the parent state, written as 1 or 0 and read back
	 * in the same order.
	 */
	static class SavedState extends View.BaseSavedState {

	    /**
	     * Android finds the creator through this public static CREATOR field when it unparcels the
	     * state.
	     */
	    public static final Parcelable.Creator CREATOR = new ContactSavedStateCreator();
	    public boolean expanded;

	    SavedState(Parcel parcel) {
	        this(parcel, (byte) 0);
	    }

	    /**
	     * The byte argument only tells this constructor apart from the others; reading must follow
	     * writeToParcel: first the parent state, then one int.
	     */
	    private SavedState(Parcel in, byte b) {
	        super(in);
	        expanded = in.readInt() != 0;
	    }

	    SavedState(Parcelable parcelable) {
	        super(parcelable);
	    }

	    @Override
	    public void writeToParcel(Parcel parcel, int flags) {
	        super.writeToParcel(parcel, flags);
	        parcel.writeInt(expanded ? 1 : 0);
	    }
	}
}
