package com.android.mms.a;

import android.content.Context;

import com.lorvitro.mms.pdu.PduStore;

/**
 * One-time set-up of the MMS models: readies the store they load messages from.
 */
public final class c {

	private c() {
	}

	public static void a(Context context) {
		PduStore.getInstance(context);
	}
}
