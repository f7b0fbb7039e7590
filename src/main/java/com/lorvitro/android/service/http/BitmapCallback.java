/*
 * Receives the decoded image from BitmapDownloadTask, or null when reading or decoding fails.
 */
package com.lorvitro.android.service.http;

import android.graphics.Bitmap;

public interface BitmapCallback {
	public void onLoaded (Bitmap bitmap);
}
