/*
 * Preference store named pserver_info that holds the push server address: savePushServerInfo
 * writes ip, port and BelongId in one saveValues call, and hasPushServerInfo is true only when
 * both ip and port are present.
 */
package com.solnora.push.pushagent;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

public final class PushServerInfoStore extends PreferenceStore {

	public PushServerInfoStore(Context context) {
		super(context,"pserver_info");
	}

	public void savePushServerInfo(Context context, String serverIp, int port,
			String belongId) {
		
		if (preferences == null) {
            throw new NullPointerException("SharedPreferences is null!");
        }

		// The context is checked for null but not otherwise used when saving.
		if (context == null) {
            throw new NullPointerException("context is null!");
        }

		ContentValues values = new ContentValues();
		values.put("ip", serverIp);
		values.put("port", port);
		values.put("BelongId", belongId);
		
		boolean commitSuccess = saveValues(values);
		
		// A failed commit is also reported as a NullPointerException, so callers tell it from the
		// null checks only by message.
		if(!commitSuccess) {
			throw new NullPointerException("Save push server info error!");
		}
		
		Log.d("PushAgent", "savePServerInfo end");
	}

	public boolean hasPushServerInfo() {
		return (preferences != null)
				&& (preferences.contains("ip"))
				&& (preferences.contains("port"));
	}
}
