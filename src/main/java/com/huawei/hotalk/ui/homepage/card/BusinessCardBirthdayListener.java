/*
 * Handles the date picked in the birthday dialog. After a network check and a not-in-the-future
 * check, it builds year-month-day text, shows the progress circle and starts a fresh timeout. It
 * then stores the date on the activity and card and sends a vCard carrying the identity, photo,
 * version and BDAY fields through updateVCard.
 */
package com.huawei.hotalk.ui.homepage.card;

import android.app.DatePickerDialog;
import android.widget.DatePicker;
import android.widget.Toast;

import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.iflayer.roster.VCardWrapper;
import com.huawei.hotalk.iflayer.contact.ContactManagerImpl;

import java.util.Calendar;

final class BusinessCardBirthdayListener implements DatePickerDialog.OnDateSetListener
{
	final BusinessCardClickListener owner;

	BusinessCardBirthdayListener(BusinessCardClickListener businesscardclicklistener) {
		this.owner = businesscardclicklistener;
	}

	@Override
	public final void onDateSet(DatePicker datepicker, int year, int month, int day) {
		if (!GlobalState.networkConnected) {
			Toast.makeText(
					owner.activity,
					owner.activity.getResources().getString(R.string.internet_tag),
					Toast.LENGTH_SHORT).show();
			return;
		}
		// Compared against the device's current date. A later year, a later month in this year, or
		// a later day in this month is refused. For example, the same year and month with a day
		// one past today is rejected, while any earlier year passes.
		Calendar calendar = Calendar.getInstance();
		int currentYear = calendar.get(Calendar.YEAR);
		int currentMonth = calendar.get(Calendar.MONTH);
		int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
		// 生日不能晚于今天
		if (currentYear <= year && currentMonth <= month && currentDay < day || currentYear <= year && currentMonth < month || currentYear < year) {
			Toast.makeText(owner.activity,
					R.string.card_birthday_input_alter, Toast.LENGTH_SHORT).show();
			return;
		}

		// Builds yyyy-MM-dd text. Because month is zero-based, year=1990, month=2, day=5 gives "1990-03-05".
		String dayOfMonth = "";
		if (month < 9) {
			dayOfMonth = year + "-" + "0" + (month + 1) + "-"; // 生日
		} else {
			dayOfMonth = year + "-" + (month + 1) + "-"; // 生日
		}

		if (day <= 9) {
			dayOfMonth = dayOfMonth + "0" + day;
		} else {
			dayOfMonth = dayOfMonth + day;
		}

		BusinessCardActivity businesscardactivity = owner.activity;
		businesscardactivity.showProgress(); // 弹出圆圈

		// Only one save timeout is kept. A pending one from an earlier edit is cancelled before
		// being replaced, so an older timer cannot post message 100 during this request.
		if (owner.activity.saveTask != null) {
			owner.activity.saveTask.cancel();

		}

		owner.activity.saveTask = new BusinessCardBirthdayTimeoutTask(this);
		GlobalState.timer.schedule(owner.activity.saveTask, GlobalState.requestTimeout);

		// These seed the next date picker. The month stays zero-based, as the picker delivers it.
		owner.activity.birthYear = year;
		owner.activity.birthMonth = month;
		owner.activity.birthDay = day;
		owner.activity.card.birthday = dayOfMonth;
		// 把生日给自己
		VCardWrapper vcard = new VCardWrapper();
		vcard.setFrom(GlobalState.jid);
		vcard.setPhoto(GlobalState.selfProfile.photo);
		vcard.setVersion(GlobalState.selfProfile.version);
		vcard.setJabberId(GlobalState.solnoraId);

		vcard.setField("BDAY", dayOfMonth);

		// The flag is set just before the request goes out, so it covers the whole time the update
		// is pending.
		GlobalState.vcardUpdating = true;
		
		ContactManagerImpl.getInstance().updateVCard(vcard);
	}
}
