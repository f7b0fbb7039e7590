/*
 * Preference store named pushsettings_info with two writes: saveReturnFlagInfo stores return_value
 * as true and throws if the commit fails, while setChecked stores the is_checked flag.
 */
package com.solnora.push.pushagent;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

public final class PushSettingsStore extends PreferenceStore {
	
	public PushSettingsStore(Context ctx) {
		super(ctx, "pushsettings_info");
	}
	
	public void saveReturnFlagInfo(Context context) {
		if (preferences == null) {
            throw new NullPointerException("SharedPreferences is null!");
        }

		if (context == null) {
            throw new NullPointerException("context is null!");
        }

		ContentValues values = new ContentValues();
		values.put("return_value", true);

		boolean commitSuccess = saveValues(values);
		if(!commitSuccess) {
			// A commit failure is signalled with a NullPointerException that carries this message.
			throw new NullPointerException("Save return value flag info error!");
		}
		
		Log.d("PushAgent", "saveReturnFlagInfo end");
	}
	
	public boolean setChecked(boolean settingCheck) {
		saveBoolean("is_checked", settingCheck);
		// Always returns true, whatever saveBoolean did.
		return true;
	}
}
