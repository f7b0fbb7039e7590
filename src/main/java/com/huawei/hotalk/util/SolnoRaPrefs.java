/*
 * Keeps login session values, service tokens, the user id, public-info settings, a nickname and a
 * few registration counters in one private Android preferences file. Load methods copy stored
 * values into GlobalState fields, and save methods write the current GlobalState values back, so a
 * save stores whatever GlobalState holds at call time. Every write goes through commit, which
 * writes synchronously. The key strings are the stored format, so renaming one loses the values
 * already saved under it.
 */
package com.huawei.hotalk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.hotalk.config.GlobalState;

/**
 * Static store over the "SolnoRa_Properties" preferences file. Every accessor does nothing, or
 * returns its fallback, until setContext has been given a non-null context.
 */
public final class SolnoRaPrefs {
    private static Context context = null;
    private static SharedPreferences prefs = null;
    public static boolean initialized = false;
    public static boolean forceRefresh = false;

    private static String lastLoginValue = null;
    
    public static Context getContext() {
        return context;
    }
    
    /**
     * Stored under the key spelled auto_regist_times, which getAutoRegisterTimes reads back.
     */
    public static void setAutoRegisterTimes(int value) {
    	if(prefs!=null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		editor.putInt("auto_regist_times", value);
            editor.commit();
    	}
    }
    
    /**
     * A null argument clears the stored context but keeps any prefs opened earlier, so accessors
     * keep working after setContext(null) while getContext returns null.
     */
    public static void setContext(Context context) {
        SolnoRaPrefs.context = context;
        if(SolnoRaPrefs.context != null) {
            prefs = SolnoRaPrefs.context.getSharedPreferences("SolnoRa_Properties", Context.MODE_PRIVATE);
        }
    }
    
    public static void setNickname(String nickName) {
    	if(prefs!=null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		editor.putString("solnora_nickname", nickName);
            editor.commit();
    	}
    }
    
    public static void setInstalledApp(boolean installApp) {
        if(prefs!=null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("install_app", installApp);
            editor.commit();
        }
    }
    
    public static void loadSession() {
        if(prefs != null) {
            // Missing keys load as empty strings, not null, so GlobalState holds "" after loading
            // from a fresh file.
            GlobalState.sid = prefs.getString("solnora_sid", "");
            GlobalState.base64SidUid = prefs.getString("solnora_base64_sid_uid", "");
            GlobalState.deviceId = prefs.getString("solnora_device_id", "");
        }
    }

    public static void saveSession() {
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("solnora_sid", GlobalState.sid);
            editor.putString("solnora_base64_sid_uid", GlobalState.base64SidUid);
            // The device id key is also written by saveServiceTokens and read by both load
            // methods, so the two pairs share it.
            editor.putString("solnora_device_id", GlobalState.deviceId);
            
            editor.commit();
        }
    }
    
    public static void saveServiceTokens() {
        if (prefs != null) {
            String encryptedTicket0 = null;
            String encryptedTicket1 = null;
            // Both values are encrypted before anything is written, so a failure in either encrypt
            // stores neither. Any exception removes both keys and nulls both GlobalState tokens,
            // which keeps the stored pair all-or-nothing.
            try {
                encryptedTicket0 = CommonUtil.encrypt(GlobalState.serviceToken);
                encryptedTicket1 = CommonUtil.encrypt(GlobalState.base64ServiceToken);

                prefs.edit().putString("solnora_service_token", encryptedTicket0).commit();

                prefs.edit().putString("solnora_base64_service_token",
                        encryptedTicket1).commit();
            } catch (Exception e) {
                prefs.edit().remove("solnora_service_token").commit();
                prefs.edit().remove("solnora_base64_service_token").commit();

                GlobalState.serviceToken = null;
                GlobalState.base64ServiceToken = null;
            }
            // The device id is written whether or not the tokens were saved.
            prefs.edit().putString("solnora_device_id", GlobalState.deviceId).commit();
        }
    }

    public static void loadServiceTokens() {
        if (prefs != null) {
            boolean needReGenerateTokens = false;
            String tmp_StockSid0 = "";
            String tmp_StockSid1 = "";
            String serviceToken = "";
            String base64ServiceToken = "";
            try {
                tmp_StockSid0 = prefs.getString("solnora_service_token", "");
                tmp_StockSid1 = prefs.getString("solnora_base64_service_token", "");

                // Both stored strings must be non-blank after trimming. If either is missing or
                // either decrypt throws, both keys are removed and both tokens are set to null.
                // Example: a stored token with an empty base64 token clears both.
                if (!TextUtils.isEmpty(tmp_StockSid0.trim()) && !TextUtils.isEmpty(tmp_StockSid1.trim())) {
                    serviceToken = CommonUtil.decrypt(tmp_StockSid0);
                    base64ServiceToken = CommonUtil.decrypt(tmp_StockSid1);
                } else {
                    needReGenerateTokens = true;
                }
            } catch (Exception e) {
                needReGenerateTokens = true;
            }

            if (needReGenerateTokens) {
                GlobalState.serviceToken = null;
                GlobalState.base64ServiceToken = null;

                prefs.edit().remove("solnora_service_token").commit();
                prefs.edit().remove("solnora_base64_service_token").commit();
            } else {
                GlobalState.serviceToken = serviceToken;
                GlobalState.base64ServiceToken = base64ServiceToken;
            }
            // Read after the token handling, whatever its outcome.
            GlobalState.deviceId = prefs.getString("solnora_device_id", "");
        }
    }
    
    public static void loadUserId() {
        if(prefs != null) {
            // An id that was never saved loads as an empty string.
            GlobalState.solnoraId = prefs.getString("solnora_id", "");
        }
    }
    
    public static void saveUserId() {
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("solnora_id", GlobalState.solnoraId);
            
            editor.commit();
        }
    }
    
    public static void savePublicInfo() {
        if(prefs == null){
            return;
        }   
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pubinfo_phone", GlobalState.pubInfoPhone);
        editor.putString("pubinfo_email", GlobalState.pubInfoEmail);
        editor.putString("search_enable", GlobalState.searchEnable);
        editor.commit();
    }
    
    public static void loadPublicInfo() {
        if(prefs != null) {
            // Each setting defaults to the string "1" when it was never saved.
            GlobalState.pubInfoPhone = prefs.getString("pubinfo_phone", "1");
            GlobalState.pubInfoEmail = prefs.getString("pubinfo_email", "1");
            GlobalState.searchEnable = prefs.getString("search_enable", "1");
        }
    }

    public static String getNickname() {
    	// Returns null when setContext has not supplied a context, but "" when the key is simply
    	// absent, so callers can tell the two apart.
    	if(prefs != null) {
    		return prefs.getString("solnora_nickname", "");
    	}
    	return null;
    }
    
    public static String getUpgradeFirstLogin() {
    	if(prefs != null) {
    		// Unlike getNickname, both fallbacks are "", so an unset store and an unset key look
    		// the same.
    		return prefs.getString("is_upgrade_frist_login", "");
    	}
    	return "";
    }
    public static void setUpgradeFirstLogin(String strDate) {
    	if(prefs != null) {
    		// The value is logged at error level under the LoginInfo tag before it is saved.
    		Log.e("LoginInfo", "setIsFristUpgrade()/ value: "+strDate);
    		SharedPreferences.Editor editor = prefs.edit();
    		editor.putString("is_upgrade_frist_login", strDate);
            editor.commit();
    	}
    }
    
    public static int getAutoRegisterTimes() {
    	if(prefs!=null) {
    		// Gives 0 both without a store and when the count was never set.
    		return prefs.getInt("auto_regist_times", 0);
    	}
    	return 0;
    }
    
    public static String getSmsRegTimeEachDay() {
    	if(prefs!=null) {
    		// Gives null without a store and "" when the key is absent.
    		return prefs.getString("up_sms_reg_time_each_day", "");
    	}
    	return null;
    }
    
    public static void setSmsRegTimeEachDay(String value) {
    	if(prefs!=null){
    		SharedPreferences.Editor editor = prefs.edit();
    		editor.putString("up_sms_reg_time_each_day", value);
            editor.commit();
    	}
    }
}
