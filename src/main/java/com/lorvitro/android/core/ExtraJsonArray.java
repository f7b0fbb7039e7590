package com.lorvitro.android.core;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * JSON array whose elements are read as ExtraJson objects.
 */
public class ExtraJsonArray {

	private JSONArray array;

	public ExtraJsonArray(String text) throws NetException {
		try {
			array = new JSONArray(text);
		} catch (JSONException e) {
			throw new NetException(e.getMessage());
		} catch (NullPointerException e) {
			throw new NetException("null text");
		}
	}

	ExtraJsonArray(JSONArray array) {
		this.array = array;
	}

	final JSONArray unwrap() {
		return array;
	}

	public int length() {
		return array.length();
	}

	/**
	 * The object at index; an element that is not an object throws NetException.
	 */
	public ExtraJson get(int index) throws NetException {
		try {
			return new ExtraJson(array.getJSONObject(index));
		} catch (JSONException e) {
			throw new NetException(e.getMessage());
		}
	}

	public ExtraJson getObject(int index) throws NetException {
		return get(index);
	}

	/**
	 * Drops every element.
	 */
	public void release() {
		array = new JSONArray();
	}

	public String toString() {
		return array.toString();
	}
}
