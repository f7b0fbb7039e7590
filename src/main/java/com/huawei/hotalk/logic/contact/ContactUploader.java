package com.huawei.hotalk.logic.contact;

import android.content.Context;

import com.huawei.hotalk.iflayer.contact.ContactManagerImpl;
import com.huawei.hotalk.iflayer.roster.KeyValue;
import com.huawei.hotalk.logic.model.ContactRecord;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Backs the phone book up to the roster server as (number, name) pairs. uploadLoop, run by
 * WaitingThread, sends the list whenever it differs from the last one sent, then waits up to a
 * minute on its Waiter.
 */
final class ContactUploader {
	private Context context;
	private Waiter waiter;
	private String lastUploaded = null;

	ContactUploader(Context context) {
		this.context = context;
		this.waiter = new Waiter(this);
	}

	final void uploadLoop() {
		while (true) {
			ArrayList list = new ArrayList();
			StringBuilder digest = new StringBuilder();
			for (ContactRecord record : LocalContactManager2.getInstance(context).getContacts()) {
				if (record.aliases == null) {
					continue;
				}
				for (Iterator it = record.aliases.keySet().iterator(); it.hasNext();) {
					String number = (String) it.next();
					list.add(new KeyValue(number, record.nickname));
					digest.append(number).append('=').append(record.nickname).append(';');
				}
			}
			String current = digest.toString();
			if (!list.isEmpty() && !current.equals(lastUploaded)) {
				if (ContactManagerImpl.getInstance().submitList(list) == 0) {
					lastUploaded = current;
				}
			}
			waiter.await();
		}
	}
}
