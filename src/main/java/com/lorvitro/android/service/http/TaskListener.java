/*
 * Error callbacks every HttpTask listener receives from the report methods.
 */
package com.lorvitro.android.service.http;

public interface TaskListener {
	public void onConnError (String error);
	public void onTimeout (String timeout);
	public void onError (int statusCode, String err);
}
