/*
 * Preference store named heartbeat_info that reads a saved heartbeat profile for one network kind.
 * Keys are prefixed with the SIM operator code for type 0 or with "wifi" for type 1. The result
 * holds the max, min and current heartbeat, the heartbeat flag, the IP and, if present, the SIM
 * value; it is null when any required entry is missing or the type is unknown.
 */
package com.solnora.push.pushagent;

import android.content.ContentValues;
import android.content.Context;
import android.telephony.TelephonyManager;

public final class HeartbeatInfoStore extends PreferenceStore {
	
	public HeartbeatInfoStore(Context context) {
		super(context, "heartbeat_info");
	}

	/**
	 * Reads the stored heartbeat info for mobile (0) or wifi (1) networks.
	 */
	public final ContentValues get(int type, Context context) {
		if (preferences == null) {
            return null;
        }
		String prefix = null;
		if (0 == type) {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			int simState = telephonyManager.getSimState();
			
			// When the SIM is not ready the prefix stays null, and string concatenation then
			// builds keys such as "null.cur_max_heartbeat".
			if(simState == TelephonyManager.SIM_STATE_READY) {
				prefix = telephonyManager.getSimOperator();
				if(prefix == null) {
					return null;
				}
			} else {
				prefix = null;
			}
		} else if (1 == type) {
			prefix = "wifi";
		} else {
			return null;
		}
		
		ContentValues out = new ContentValues();
		long dur = 0;
		
		dur = preferences.getLong(prefix + "." + "cur_max_heartbeat", 0);
		// A zero, negative or absent duration means there is no usable profile, so the whole read
		// returns null rather than partial values.
		if(dur > 0) {
			out.put("cur_max_heartbeat", dur);
		} else {
			return null;
		}
		
		dur = preferences.getLong(prefix + "." + "cur_min_heartbeat", 0);
		if(dur > 0) {
			out.put("cur_min_heartbeat", dur);
		} else {
			return null;
		}
		
		dur = preferences.getLong(prefix + "." + "cur_heartbeat", 0);
		if(dur > 0) {
			out.put("cur_heartbeat", dur);
		} else {
			return null;
		}
		
		// The flag is optional: a missing entry reads as false.
		boolean is = preferences.getBoolean(prefix + "." + "cur_is_heartbeat", false);
		out.put("cur_is_heartbeat", is);
		
		String ip = preferences.getString(prefix + "." + "cur_ip", null);
		if(ip != null) {
			out.put("cur_ip", ip);
		} else {
			return null;
		}
		
		// cur_sim is the only entry that may be absent without failing the read.
		String sim = preferences.getString(prefix + "." + "cur_sim", null);
		if(sim != null) {
			out.put("cur_sim", sim);
		}
		
		return out;
	}
}
