package com.solnora.push.pushagent;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Wrapper around shared preferences to store the parameters
 */
public class PreferenceStore {

    /**
     * Missing keys read as 0, false or "". Use contains() to tell these apart from stored values.
     */
    protected SharedPreferences preferences;

    /**
     * constructor to use current context and preference name
     *
     * @param context the context of the application
     * @param preferenceName the name of the preference
     */
    public PreferenceStore(Context context, String preferenceName) {
        if (context == null) {
            throw new NullPointerException("context is null!");
        }
        // MODE_PRIVATE keeps the file readable only by this application.
        preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
    }

    /**
     * save the boolean type value to the preference given a key
     *
     * @param key the key
     * @param value the value to save
     */
    public final void saveBoolean(String key, boolean value) {
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // commit() writes synchronously on the calling thread, and its result is not
                // checked here.
                editor.putBoolean(key, value).commit();
            }
        }

    }

    /**
     * save the given values to the preference
     *
     * @param values the keys and values to save
     * @return the result of the commit, false if there is no preference
     */
    public final boolean saveValues(ContentValues values) {
        boolean success = false;
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                Set<Entry<String,Object>> valueSet = values.valueSet();
                Iterator<Entry<String, Object>> iterator = valueSet.iterator();
                for (; iterator.hasNext();) {
                    Entry<String, Object> entry = iterator.next();
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    // Short and Byte are stored as int, and Double narrows to float (0.1 comes
                    // back as about 0.10000000149). null and any other type, such as byte[], are
                    // skipped without error.
                    if (value instanceof String) {
                        editor.putString(key, String.valueOf(value));
                    } else if ((value instanceof Integer) 
                        || (value instanceof Short)
                        || (value instanceof Byte)) {
                        editor.putInt(key, ((Number) value).intValue());
                    } else if (value instanceof Long) {
                        editor.putLong(key, ((Long) value).longValue());
                    } else if ((value instanceof Float)
                        || (value instanceof Double)) {
                        editor.putFloat(key, ((Number) value).floatValue());
                    } else if ((value instanceof Boolean)) {
                        editor.putBoolean(key, ((Boolean) value).booleanValue());
                    }
                }
                // All entries are applied in one commit. False means nothing was written.
                success = editor.commit();
            }
        }

        return success;
    }

    /**
     * get the boolean value given a key
     *
     * @param key the key
     * @return the stored value, false if the key does not exist.
     */
    public final boolean getBoolean(String key) {
        boolean value = false;
        if (preferences != null) {
            value = preferences.getBoolean(key, false);
        }
        return value;
    }

    /**
     * get the string value given a key
     *
     * @param key the key
     * @return if the key not exist return empty string, otherwise string of given key.
     */
    public final String getString(String key) {
        String value = "";
        if (preferences != null) {
            value = preferences.getString(key, "");
        }
        return value;
    }

    /**
     * get the int type value given a key
     * @param key the key
     * @return if the key not exit return 0, otherwise the int value of the given key.
     */
    public final int getInt(String key) {
        int value = 0;
        if (preferences != null) {
            value = preferences.getInt(key, 0);
        }
        return value;
    }

    /**
     * get the long type value given a key
     * @param key the key
     * @return if key not exit return 0, otherwise the long value of the given key.
     */
    public final long getLong(String key) {
        long value = 0;
        if (preferences != null) {
            value = preferences.getLong(key, 0);
        }
        return value;
    }

    /**
     * decide if the key are in the preference
     * @param key the key
     * @return true if exist, otherwise false.
     */
    public final boolean contains(String key) {
        boolean result = false;
        if (preferences != null) {
            result = preferences.contains(key);
        }
        return result;
    }

}
