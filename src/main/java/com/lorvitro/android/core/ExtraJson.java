/*
 * Wraps org.json's JSONObject so that parse and lookup errors surface as NetException, and nested
 * objects and arrays read back through get or remove arrive as ExtraJson or ExtraJsonArray. The
 * package-private constructor, unwrap and wrap let ExtraJsonArray share that wrapping, and put
 * reverses it before storing. The static checks parse text without building a wrapper.
 */
package com.lorvitro.android.core;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * JSON object; parse and lookup failures are thrown as NetException. Nested objects and arrays
 * come back as ExtraJson and ExtraJsonArray.
 */
public class ExtraJson {

	private JSONObject json;

	public ExtraJson() {
		json = new JSONObject();
	}

	public ExtraJson(String text) throws NetException {
		try {
			json = new JSONObject(text);
		} catch (JSONException e) {
			throw new NetException(e.getMessage());
		} catch (NullPointerException e) {
			// A NullPointerException from the parser is also turned into NetException, so callers
			// catch one exception type.
			throw new NetException("null text");
		}
	}

	ExtraJson(JSONObject json) {
		this.json = json;
	}

	final JSONObject unwrap() {
		return json;
	}

	/**
	 * True when the text parses as a JSON object.
	 */
	public static boolean isObject(String text) {
		return parse(text) instanceof JSONObject;
	}

	/**
	 * True when the text parses as a JSON array.
	 */
	public static boolean isArray(String text) {
		return parse(text) instanceof JSONArray;
	}

	public static boolean isJsonObject(String text) {
		return isObject(text);
	}

	public static boolean isJsonArray(String text) {
		return isArray(text);
	}

	private static Object parse(String text) {
		if (text == null) {
			return null;
		}
		try {
			JSONTokener tokener = new JSONTokener(text);
			// nextValue also accepts a bare string, number or literal, so isObject and isArray
			// test the type of the value read, not just whether parsing succeeded.
			Object value = tokener.nextValue();
			// trailing text other than whitespace makes the whole text invalid
			return tokener.nextClean() == 0 ? value : null;
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Scalars and null pass through unchanged; only containers are wrapped, so callers test
	 * results with instanceof.
	 */
	static Object wrap(Object value) {
		if (value instanceof JSONObject) {
			return new ExtraJson((JSONObject) value);
		}
		if (value instanceof JSONArray) {
			return new ExtraJsonArray((JSONArray) value);
		}
		return value;
	}

	public Object get(String key) throws NetException {
		try {
			return wrap(json.get(key));
		} catch (JSONException e) {
			throw new NetException(e.getMessage());
		}
	}

	public String getString(String key) throws NetException {
		try {
			return json.getString(key);
		} catch (JSONException e) {
			throw new NetException(e.getMessage());
		}
	}

	public int getInt(String key) throws NetException {
		try {
			return json.getInt(key);
		} catch (JSONException e) {
			throw new NetException(e.getMessage());
		}
	}

	public long getLong(String key) throws NetException {
		try {
			return json.getLong(key);
		} catch (JSONException e) {
			throw new NetException(e.getMessage());
		}
	}

	public ExtraJson getJSONObject(String key) throws NetException {
		try {
			// Unlike get, this fails when the value is not an object; the wrapper holds the nested
			// JSONObject itself, so changes through it show in this object.
			return new ExtraJson(json.getJSONObject(key));
		} catch (JSONException e) {
			throw new NetException(e.getMessage());
		}
	}

	public ExtraJsonArray getArray(String key) throws NetException {
		try {
			return new ExtraJsonArray(json.getJSONArray(key));
		} catch (JSONException e) {
			throw new NetException(e.getMessage());
		}
	}

	public boolean has(String key) {
		return json.has(key);
	}

	public boolean isNull(String key) {
		return json.isNull(key);
	}

	public Object remove(String key) {
		return wrap(json.remove(key));
	}

	/**
	 * Stores a String, a number, a Boolean, an ExtraJson or an ExtraJsonArray under key.
	 */
	public ExtraJson put(String key, Object value) throws NetException {
		if (value instanceof ExtraJson) {
			// The inner JSONObject itself is stored, so later changes made through the added
			// wrapper also change this object.
			value = ((ExtraJson) value).json;
		} else if (value instanceof ExtraJsonArray) {
			value = ((ExtraJsonArray) value).unwrap();
		}
		try {
			json.put(key, value);
		} catch (JSONException e) {
			throw new NetException(e.getMessage());
		}
		return this;
	}

	public Enumeration keys() {
		// Keys are copied into a Vector so the Enumeration is unaffected by later puts or removes.
		Vector names = new Vector();
		Iterator it = json.keys();
		while (it.hasNext()) {
			names.addElement(it.next());
		}
		return names.elements();
	}

	public int size() {
		return json.length();
	}

	public String toString() {
		return json.toString();
	}
}
