/*
 * Checked exception carrying its own message; DownloadListener.openFile throws it, and
 * RangeDownloadTask maps it to status 1014.
 */
package com.lorvitro.android.error;

public final class SdNotEnoughSpaceException extends Exception {
	private String message = null;
	
	public SdNotEnoughSpaceException (String message){
		this.message = message;
	}
	
	public final String getMessage() {
		return message;
	}
}
