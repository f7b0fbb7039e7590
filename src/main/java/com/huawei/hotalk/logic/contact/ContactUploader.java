package com.huawei.hotalk.logic.contact;

import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.iflayer.base.RequestState;
import com.huawei.hotalk.iflayer.base.ResultCallback;
import com.huawei.hotalk.iflayer.contact.ContactManagerImpl;
import com.huawei.hotalk.iflayer.register.impl.RegManagerImpl;
import com.huawei.hotalk.iflayer.roster.KeyValue;
import com.huawei.hotalk.logic.model.ContactRecord;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Backs the phone book up to the roster server as (name, number) pairs. uploadLoop, run by
 * WaitingThread, sends the list whenever it differs from the last one sent, then waits up to a
 * minute on its Waiter. Only a signed-in user's list is taken, so a login and each new read of the
 * phone book wake it.
 */
final class ContactUploader implements ResultCallback {
	private LocalContactCache contacts;
	private Waiter waiter;
	private String lastUploaded = null;

	ContactUploader(LocalContactCache contacts) {
		this.contacts = contacts;
		this.waiter = new Waiter(this);
		RegManagerImpl.getInstance().registerCallback(this);
	}

	final void wake() {
		synchronized (waiter.lock) {
			waiter.lock.notifyAll();
		}
	}

	public final void onResult(int state, RequestState response) {
		if (GlobalState.sessionEstablished) {
			wake();
		}
	}

	final void uploadLoop() {
		while (true) {
			ArrayList list = new ArrayList();
			// the list as sent for this account: another account gets it again
			StringBuilder digest = new StringBuilder(String.valueOf(GlobalState.solnoraId)).append(':');
			for (ContactRecord record : contacts.getContacts()) {
				if (record.aliases == null) {
					continue;
				}
				for (Iterator it = record.aliases.keySet().iterator(); it.hasNext();) {
					String number = (String) it.next();
					// submitList packs key and value as the item's name and phone
					list.add(new KeyValue(record.nickname, number));
					digest.append(number).append('=').append(record.nickname).append(';');
				}
			}
			String current = digest.toString();
			if (GlobalState.sessionEstablished && !list.isEmpty() && !current.equals(lastUploaded)) {
				if (ContactManagerImpl.getInstance().submitList(list) == 0) {
					lastUploaded = current;
				}
			}
			waiter.await();
		}
	}
}
