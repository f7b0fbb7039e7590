package com.android.mms.model;

import android.content.Context;

import com.lorvitro.mms.pdu.PduStore;

/**
 * One-time set-up of the MMS models: readies the store they load messages from.
 */
public final class MmsModels {

	private MmsModels() {
	}

	public static void init(Context context) {
		PduStore.getInstance(context);
	}
}
