/*
 * Preference store named trsrequery_info that saves when the TRS requery cycle was set and how
 * long it is, as current_time and trs_requery_cycle, in one saveValues call.
 */
package com.solnora.push.pushagent;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

public final class TrsRequeryStore extends PreferenceStore {

	public TrsRequeryStore(Context context) {
		super(context, "trsrequery_info");
	}

	public void saveTrsRequeryInfo(Context context, Long timeSet,
			Long trsRequeryCycle) {
		// A null argument, missing preferences or a null context each throws NullPointerException
		// before anything is written.
		if ((timeSet == null) || (trsRequeryCycle == null)) {
			throw new NullPointerException("parameter is null!");
		}

		if (preferences == null) {
            throw new NullPointerException("SharedPreferences is null!");
        }

		if (context == null) {
            throw new NullPointerException("context is null!");
        }

		ContentValues values = new ContentValues();
		values.put("current_time", timeSet);
		values.put("trs_requery_cycle", trsRequeryCycle);

		boolean commitSuccess = saveValues(values);

		// A failed commit is also reported as NullPointerException, so callers can tell it from a
		// bad argument only by its message.
		if(!commitSuccess) {
			throw new NullPointerException("Save trs requery info error!");
		}
		
		Log.d("PushAgent", "saveTrsRequeryInfo end");
	}
}
