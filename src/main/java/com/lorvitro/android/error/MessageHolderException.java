/*
 * Checked exception whose getMessage returns its own message field rather than the superclass
 * message.
 */
package com.lorvitro.android.error;

public final class MessageHolderException extends Exception {

	private String message;
	public MessageHolderException (){
		
	}
	public final String getMessage() {
		return message;
	}
}
