package com.lorvitro.mms.pdu;

import android.content.Context;
import android.net.Uri;

import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduPersister;

/**
 * Writes message parts to the MMS store through the platform's PduPersister.
 */
public final class PduStore {

	private static PduStore instance = null;

	private PduPersister persister;

	private PduStore(Context context) {
		persister = PduPersister.getPduPersister(context);
	}

	public static synchronized PduStore getInstance(Context context) {
		if (instance == null) {
			instance = new PduStore(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Replaces the parts of the message at uri with those of body.
	 */
	public final void update(Uri uri, PduBody body) throws PduException {
		try {
			persister.updateParts(uri, body, null);
		} catch (MmsException e) {
			throw new PduException(e);
		}
	}

	/**
	 * Loads the message at uri.
	 */
	public final com.google.android.mms.pdu.GenericPdu load(Uri uri) throws PduException {
		try {
			return persister.load(uri);
		} catch (MmsException e) {
			throw new PduException(e);
		}
	}
}
