/*
 * Routes taps on the business card rows by view id. Each text row gets a length-limiting watcher,
 * which is kept in activity.textWatcher. The EditText is passed to activity.scheduleSave,
 * prefilled from GlobalState.selfProfile and shown in a dialog whose OK listener sends the edit.
 * The photo, gender and birthday rows open a choice list, a single-choice list and a date picker
 * instead. No dialog opens for a row while selfProfile, or the field it prefills, is null.
 */
package com.huawei.hotalk.ui.homepage.card;

import android.app.DatePickerDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.ui.alertdialog.SolnoraDialogBuilder;

import java.util.Calendar;

final class BusinessCardClickListener implements View.OnClickListener
{
	final BusinessCardActivity activity;

	BusinessCardClickListener(BusinessCardActivity businesscardactivity) {
		this.activity = businesscardactivity;
	}

	@Override
	public final void onClick(View view) {
		// The input layout is inflated on every tap, including the rows that never use it.
		LayoutInflater inflater = LayoutInflater.from(activity);
		View dialogView = inflater.inflate(
				R.layout.business_card_input, null);
		EditText input = (EditText) dialogView.findViewById(R.id.bcard_input_editview);
		switch (view.getId()) {
		case R.id.bcard_head_img: // 名片头像
			// No dialog opens until GlobalState.selfProfile is loaded.
			if (GlobalState.selfProfile != null) {
				((new SolnoraDialogBuilder(activity)).setTitleRes(
								R.string.business_edit_pic)
								.setItemsList(new String[] {
						activity.getResources().getString(R.string.business_photo_edit),
						activity.getResources().getString(R.string.business_pic_edit) },
								new BusinessCardPhotoListener(this))
								.create()).show();
			}
			break;
		case R.id.bcard_name_input_layout:
			// The name is capped at 16 characters. The watcher is attached before setText, so the
			// prefilled name passes through the cap too.
			activity.textWatcher = new ShortTextLimitWatcher16(this); // 名字的监听
			input.addTextChangedListener(activity.textWatcher);
			activity.scheduleSave(input);
			
			// Both the profile and the stored nickname must be non-null. Otherwise the watcher is
			// attached but no dialog appears.
			if (GlobalState.selfProfile != null && GlobalState.selfProfile.nickName != null) {
				input.setText(GlobalState.selfProfile.nickName);

				((new SolnoraDialogBuilder(activity)).setTitleRes(
								R.string.business_name)
								.setCustomView(dialogView)
								.setPositiveButtonRes(R.string.business_ok,
										new NameEditConfirmListener(this, input))
								.setNegativeButtonRes(R.string.business_cancel,
										new CardDialogDismissListener(this))
								.create()).show();
			}
			break;
		case R.id.bcard_sex_input_layout: // 性别
			if (GlobalState.selfProfile != null) {

				// The stored gender maps "0" to position 0 and "1" to position 1. Null, or any
				// other value, keeps position -1, so no list entry is preselected.
				int position = -1;

				if (GlobalState.selfProfile.gender == null) {
					position = -1;
				} else if (GlobalState.selfProfile.gender.equals("0")) {
					position = 0;
				} else if (GlobalState.selfProfile.gender.equals("1")) {
					position = 1;
				}

				(new SolnoraDialogBuilder(activity).setTitleRes(
								R.string.business_sex)
								.setSingleChoiceItems(R.array.business_card_sex,
										position,
										new GenderChoiceListener(this)).create()).show();
			}
			break;
		case R.id.bcard_email_layout: // 公开邮箱
			// The email is capped at 32 characters. The dialog opens only when a stored email
			// exists.
			activity.textWatcher = new TextLimitWatcher32(this); // 邮箱的监听
			input.addTextChangedListener(activity.textWatcher);
			activity.scheduleSave(input);
			if (GlobalState.selfProfile != null && GlobalState.selfProfile.email != null) {
				input.setText(GlobalState.selfProfile.email + "");

				((new SolnoraDialogBuilder(activity)).setTitleRes(
								R.string.business_public_email)
								.setCustomView(dialogView)
								.setPositiveButtonRes(R.string.business_ok,
										new EmailEditConfirmListener(this, input))
								.setNegativeButtonRes(R.string.business_cancel,
										new CardDialogIgnoreListener(this))
								.create()).show();
			}
			break;
		case R.id.bcard_lname_layout: // 签名档
			// The signature is capped at 64 characters. The dialog opens only when a stored
			// signature exists.
			activity.textWatcher = new TextLimitWatcher64(this); // 得到输入的文字监听
			input.addTextChangedListener(activity.textWatcher);
			activity.scheduleSave(input);
			if (GlobalState.selfProfile != null && GlobalState.selfProfile.signatureText != null) {
				input.setText(GlobalState.selfProfile.signatureText + "");
				((new SolnoraDialogBuilder(activity)).setTitleRes(
								R.string.business_llname)
								.setCustomView(dialogView)
								.setPositiveButtonRes(R.string.business_ok,
										new SignatureEditConfirmListener(this, input))
								.setNegativeButtonRes(R.string.business_cancel,
										new CardDialogNeutralListener(this))
								.create()).show();
			}
			break;
		case R.id.bcard_birthday_layout: // 生日
			if (GlobalState.selfProfile != null) {
				// A birthYear of -1 means no birthday has been chosen yet, so the picker starts on
				// today's date. After a pick, BusinessCardBirthdayListener overwrites these fields
				// so the next picker starts on the saved date.
				if (activity.birthYear == -1) {
					Calendar calendar = Calendar.getInstance();
					activity.birthYear = calendar.get(Calendar.YEAR);
					activity.birthMonth = calendar.get(Calendar.MONTH);
					activity.birthDay = calendar.get(Calendar.DAY_OF_MONTH);
				}
				new DatePickerDialog(activity,
						new BusinessCardBirthdayListener(this), activity.birthYear,
						activity.birthMonth, activity.birthDay).show();
			}
			break;
		case R.id.bcard_address_layout: // 地址
			// The address is capped at 64 characters. Its OK button is SaveFieldListener, whose
			// timeout task is BusinessCardAddressTimeoutTask.
			activity.textWatcher = new BusinessCardAddressWatcher(this); // 得到输入的文字监听
			input.addTextChangedListener(activity.textWatcher);
			activity.scheduleSave(input);
			if (GlobalState.selfProfile != null && GlobalState.selfProfile.locality != null) {
				input.setText(GlobalState.selfProfile.locality);
				((new SolnoraDialogBuilder(activity)).setTitleRes(
								R.string.business_address)
								.setCustomView(dialogView)
								.setPositiveButtonRes(R.string.business_ok,
										new SaveFieldListener(this, input))
								.setNegativeButtonRes(R.string.business_cancel,
										new BusinessCardAddressCancelListener(this))
								.create()).show();
			}
			break;
		case R.id.bcard_company_layout: // 公司
			// The company name is capped at 64 characters. The dialog opens only when
			// selfProfile.organization is non-null.
			activity.textWatcher = new BusinessCardCompanyWatcher(this); // 得到输入的文字监听
			input.addTextChangedListener(activity.textWatcher);
			activity.scheduleSave(input);
			if (GlobalState.selfProfile != null && GlobalState.selfProfile.organization != null) {
				input.setText(GlobalState.selfProfile.organization);
				((new SolnoraDialogBuilder(activity)).setTitleRes(
								R.string.card_company)
								.setCustomView(dialogView)
								.setPositiveButtonRes(R.string.business_ok,
										new BusinessCardCompanyOkListener(this, input))
								.setNegativeButtonRes(R.string.business_cancel,
										new BusinessCardCompanyCancelListener(this))
								.create()).show();
			}
			break;
		case R.id.bcard_school_layout: // 学校
			// The school name is capped at 64 characters. The dialog opens only when
			// selfProfile.school is non-null.
			activity.textWatcher = new BusinessCardSchoolWatcher(this); // 得到输入的文字监听
			input.addTextChangedListener(activity.textWatcher);
			activity.scheduleSave(input);
			if (GlobalState.selfProfile != null && GlobalState.selfProfile.school != null) {
				input.setText(GlobalState.selfProfile.school);
				((new SolnoraDialogBuilder(activity)).setTitleRes(
								R.string.card_school)
								.setCustomView(dialogView)
								.setPositiveButtonRes(R.string.business_ok,
										new BusinessCardSchoolOkListener(this, input))
								.setNegativeButtonRes(R.string.business_cancel,
										new CardDialogCancelListener(this))
								.create()).show();
			}
			break;
		}
	}
}
