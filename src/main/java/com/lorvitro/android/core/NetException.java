/*
 * Checked exception that keeps a wrapped cause in its own field, so getCause returns null when
 * only a message was given.
 */
package com.lorvitro.android.core;

public final class NetException extends Exception {
	
	private Throwable cause;
	
	public NetException(String message) {
		super(message);
	}
	
	public NetException(Throwable cause) {
		super(cause.getMessage());
		this.cause = cause;
	}
	
	public final Throwable getCause() {
		return cause;
	}
}
