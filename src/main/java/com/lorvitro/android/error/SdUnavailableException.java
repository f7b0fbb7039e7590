/*
 * Checked exception carrying its own message; DownloadListener.openFile throws it, and
 * RangeDownloadTask maps it to status 1016.
 */
package com.lorvitro.android.error;

public final class SdUnavailableException extends Exception {

	private String message = null;
	
	public SdUnavailableException (String message){
		this.message = message;
	}
	public final String getMessage() {
		return this.message;
	}
	
}
