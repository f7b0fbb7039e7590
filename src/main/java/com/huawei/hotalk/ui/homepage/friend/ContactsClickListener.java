/*
 * Dispatches clicks on the contacts screen by view id. The actions cover switching groups,
 * importing contacts, toggling the group switcher, select-all and deselect-all, creating a group,
 * adding a contact, clearing the search box, confirming the selection and sending a group message.
 * Clicks are debounced through the activity's lastClickTime, and the soft keyboard is hidden
 * before any action. Branches read and change shared state on ContactsActivity, such as
 * currentGroupIndex, groupEditMode, selectedContacts and selectedCount. Several branches choose
 * their behaviour from the fromPage string, where null selects the group-editing paths.
 */
package com.huawei.hotalk.ui.homepage.friend;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.solnora.R;
import com.huawei.hotalk.contactedit.ui.EditContactActivity;
import com.huawei.hotalk.logic.model.ContactRecord;
import com.huawei.hotalk.ui.alertdialog.SolnoraDialogBuilder;
import com.huawei.hotalk.ui.invite.EditMyGroupActivity;
import com.huawei.hotalk.ui.message.NewMessageActivity;

import java.util.Iterator;

final class ContactsClickListener implements View.OnClickListener {
	ContactsClickListener(ContactsActivity activity) {
		this.activity = activity;
	}

	final ContactsActivity activity;

	public final void onClick(View v) {
		// ignore clicks that follow the previous one within 500 ms
		if ((System.currentTimeMillis() - this.activity.lastClickTime) < 500L)
			return;
		// Runs for every click that passes the debounce, including ids with no case below.
		if (this.activity.getCurrentFocus() != null)
			((InputMethodManager) this.activity
					.getSystemService("input_method"))
					.hideSoftInputFromWindow(
							this.activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		// Stamped before dispatch, so a second tap within 500 ms is dropped even when the first
		// one opened a dialog.
		this.activity.lastClickTime = System.currentTimeMillis();
		switch (v.getId()) {
		default:
			break;
		case R.id.contacts_group_item:
			// The group row's tag holds its index into groupEditMode and the per-group lists.
			int groupIndex = ((Integer) v.getTag()).intValue();
			// Choosing a different group sets the header's visibility from that group's edit mode
			// (only when fromPage is null). It then posts message 0 to the handler with the index
			// in arg1. Tapping the current group again reloads it, but only when fromPage is null.
			if (groupIndex != this.activity.currentGroupIndex) {
				if (this.activity.fromPage == null) {
					if (this.activity.groupEditMode[groupIndex])
						ContactsActivity.setHeaderVisibility(activity, View.GONE);
					else
						ContactsActivity.setHeaderVisibility(activity, View.VISIBLE);
				}
				Message message = new Message();
				message.what = 0;
				message.arg1 = groupIndex;
				this.activity.handler.sendMessage(message);
				break;
			}
			if (this.activity.fromPage == null)
				this.activity.reloadCurrentGroup();
			break;
		case R.id.add_group_iamge_right:
			ContactsActivity.importContacts(activity);
			break;
		case R.id.contact_guidelines:
			v.setVisibility(View.GONE);
			break;
		case R.id.contact_list_title_switch:
			if (this.activity.groupSwitchLayout.getVisibility() == View.VISIBLE)
				this.activity.groupSwitchLayout.setVisibility(View.GONE);
			else {
				this.activity.groupSwitchLayout.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.select_all_layout:
			// Select-all does nothing while the adapter has no items list.
			if (this.activity.contactsAdapter.items != null) {
				// In group edit mode, the work goes to selectAllContacts and the count text and
				// group selection are refreshed here, skipping the checkbox logic below.
				if (this.activity.groupEditMode[this.activity.currentGroupIndex]) {
					ContactsActivity.selectAllContacts(activity);
					this.activity.selectedCountText
							.setText(this.activity.selectedCount + "");
					this.activity.refreshGroupSelection();
					this.activity.contactsAdapter.notifyDataSetChanged();
					break;
				}
				if ("groupAddMemeber_page"
						.equals(this.activity.fromPage)) {
					ContactsActivity.selectAllMembers(activity);
				} else {
					// The checkbox's tag string decides the direction: "no" selects, and any other
					// value deselects.
					if (this.activity.selectAllCheckBox.getTag().toString()
							.equals("no")) {
						boolean allSelected = true;
						Iterator<ContactRecord> iterator = this.activity.contactsAdapter.items
								.iterator();
						do {
							if (!iterator.hasNext())
								break;
							ContactRecord record = iterator
									.next();
							// A contact is added only if it is neither selected already nor a
							// group member, and only while selectedCount is below maxSelectCount.
							// For example, with maxSelectCount 3 and 2 selected, the next eligible
							// contact is added and the one after it stops the loop.
							if (!this.activity.selectedContacts
									.containsKey(ContactsActivity.getContactKey(record))
									&& !this.activity.isGroupMember(ContactsActivity.getContactNumber(record)))
								if (this.activity.selectedCount < this.activity.maxSelectCount) {
									this.activity.selectedContacts
											.put(
													ContactsActivity.getContactKey(record),
													record);
									ContactsActivity contactsActivity = this.activity;
									contactsActivity.selectedCount = 1 + contactsActivity.selectedCount;
								} else {
									// Reaching the limit stops the loop and leaves the checkbox
									// unchecked. A limit toast is shown for the multichat,
									// grouplist, chooseContact and findfriend pages only, and its
									// text depends on which page it is.
									allSelected = false;
									if ("multichat_page"
											.equals(this.activity.fromPage)
											|| "grouplist_page"
													.equals(this.activity.fromPage))
										ContactsActivity.showLimitToast(activity, 
												activity.context
														.getString(
																R.string.max_member_num_multi_all,
																Integer.valueOf(this.activity.maxSelectCount)));
									else if ("chooseContact_page"
											.equals(this.activity.fromPage)
											|| "findfriend_page"
													.equals(this.activity.fromPage))
										ContactsActivity.showLimitToast(activity, 
												activity.context
														.getString(
																R.string.max_member_num_select_all,
																Integer.valueOf(this.activity.maxSelectCount)));
									break;
								}
						} while (true);
						// The checkbox is checked only when every eligible contact in the adapter
						// fitted under the limit.
						if (allSelected)
							ContactsActivity
									.setSelectAllChecked(activity,
											true);
					} else {
						Iterator<ContactRecord> iterator1 = this.activity.contactsAdapter.items
								.iterator();
						do {
							if (!iterator1.hasNext())
								break;
							ContactRecord record = iterator1
									.next();
							// Only contacts in the adapter's current items are deselected, so
							// selections outside the current filter stay. selectedCount drops by
							// one for each removal.
							if (this.activity.selectedContacts
									.containsKey(ContactsActivity.getContactKey(record))) {
								this.activity.selectedContacts
										.remove(ContactsActivity.getContactKey(record));
								ContactsActivity contactsActivity = this.activity;
								contactsActivity.selectedCount = -1 + contactsActivity.selectedCount;
							}
						} while (true);
						ContactsActivity.setSelectAllChecked(activity, false);
					}
				}
				// The count text, selection state and list are refreshed after either direction
				// and after selectAllMembers.
				this.activity.selectedCountText
						.setText(this.activity.selectedCount + "");
				this.activity.refreshSelectionState();
				this.activity.contactsAdapter.notifyDataSetChanged();
				break;
			}
			break;
		case R.id.add_group_btn:
			// The dialog's text field gets its input setup from prepareNameInput and bindNameInput
			// before the dialog is built, and CreateGroupListener receives that same field.
			View inflate_view = LayoutInflater.from(this.activity).inflate(
					R.layout.business_card_input, null);
			EditText edittext = (EditText) inflate_view
					.findViewById(R.id.bcard_input_editview);
			ContactsActivity.prepareNameInput(activity, edittext);
			ContactsActivity.bindNameInput(activity, edittext);
			(new SolnoraDialogBuilder(this.activity))
					.setTitleRes(R.string.put_group_name)
					.setCustomView(inflate_view)
					.setPositiveButtonRes(R.string.business_ok,
							new CreateGroupListener(this, edittext))
					.setNegativeButtonRes(R.string.business_cancel,
							new CreateGroupCancelListener(this))
					.create().show();
			break;
		case R.id.contact_list_title_add:
			// An INSERT intent on the contacts content URI, pointed explicitly at
			// EditContactActivity.
			Intent intent = new Intent("android.intent.action.INSERT",
					ContactsContract.Contacts.CONTENT_URI);
			intent.setClass(this.activity.context, EditContactActivity.class);
			this.activity.startActivity(intent);
			break;
		case R.id.friend_delete_search_button:
			// Setting empty text notifies any attached TextWatcher; the padding and clear button
			// are reset to the empty-query state.
			this.activity.searchEdit.setText("");
			this.activity.clearSearchButton.setVisibility(View.GONE);
			this.activity.searchEdit.setPadding(this.activity.searchPadding, 0, 0, 0);
			break;
		case R.id.selected_ok:
			// The confirm action is chosen by fromPage in this order: the findfriend page saves
			// the selection and opens the new-message screen with invite text. The chooseContact
			// page returns RESULT_OK with RECIPIENT_MANAGER false. The add-member page returns
			// RESULT_OK. A null page in edit mode confirms the group selection. Otherwise the
			// selection is saved if it is within maxSelectCount.
			if ("findfriend_page".equals(this.activity.fromPage)) {
				this.activity.saveSelectedContacts();
				Intent intent_contact = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("from",
						"invite_friend");
				bundle.putString("sms_body", this.activity.getString(
						R.string.invite_firend_message));
				intent_contact.setClass(this.activity,
						NewMessageActivity.class);
				intent_contact.putExtras(bundle);
				this.activity.startActivity(intent_contact);
				this.activity.finish();
			} else if ("chooseContact_page".equals(this.activity.fromPage)) {
				this.activity.saveSelectedContacts();
				Intent intent2 = new Intent();
				intent2.putExtra("RECIPIENT_MANAGER", false);
				this.activity.setResult(Activity.RESULT_OK, intent2);
				this.activity.finish();
				break;
			}else if ("groupAddMemeber_page".equals(this.activity.fromPage)) {
				this.activity.setResult(Activity.RESULT_OK);
				this.activity.finish();
			} else if (this.activity.fromPage == null
					&& this.activity.groupEditMode[this.activity.currentGroupIndex]) {
				ContactsActivity.confirmSelection(activity);
				this.activity.finishGroupEdit();
			} else if (this.activity.selectedCount <= this.activity.maxSelectCount) {
				this.activity.saveSelectedContacts();
				if ("grouplist_page".equals(this.activity.fromPage)) {
					Bundle bundle1 = new Bundle();
					bundle1.putString("come_page", "contactsactivity");
					ContactsActivity.launchActivity(activity, EditMyGroupActivity.class,
							bundle1, true);
				} else {
					this.activity.setResult(Activity.RESULT_OK, null);
					this.activity.finish();
				}
			} else {
				// Over the limit nothing is saved, and a toast is shown, formatted with the fixed
				// count 50.
				Toast.makeText(
						this.activity.context,
						this.activity.context.getString(R.string.max_member_num_text,Integer.valueOf(50)),
								Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.btn_group_send:
			ContactsActivity.sendGroupMessage(activity);
			break;
		}
	}
}
