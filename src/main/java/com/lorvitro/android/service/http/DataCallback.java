/*
 * Receives the full response body that ByteDownloadTask collected in memory.
 */
package com.lorvitro.android.service.http;

public interface DataCallback {
	public void onData (byte[] data);
}
