/*
 * Keeps one preference entry per registered package in the file named device_token_info, with the
 * package name as key and the token as value.
 */
package com.solnora.push.pushagent;

import android.content.ContentValues;
import android.content.Context;

/**
 * The device token that the push server gave each registered package, by package name.
 */
public final class DeviceTokenStore extends PreferenceStore {

    public DeviceTokenStore(Context context) {
        super(context, "device_token_info");
    }

    public String getToken(String packageName) {
        // Checks contains first, so a package without an entry gives null.
        return contains(packageName) ? getString(packageName) : null;
    }

    public String loadToken(String packageName) {
        return getToken(packageName);
    }

    boolean hasToken(String packageName) {
        return contains(packageName);
    }

    boolean saveToken(String packageName, String token) {
        ContentValues values = new ContentValues();
        values.put(packageName, token);
        return saveValues(values);
    }

    void removeToken(String packageName) {
        // Removes the key through the inherited preferences object, and commit writes the change
        // before returning.
        preferences.edit().remove(packageName).commit();
    }
}
