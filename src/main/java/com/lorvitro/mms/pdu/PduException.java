package com.lorvitro.mms.pdu;

/**
 * A message could not be read from or written to the MMS store.
 */
public class PduException extends Exception {

	public PduException(String message) {
		super(message);
	}

	public PduException(Throwable cause) {
		super(cause);
	}
}
