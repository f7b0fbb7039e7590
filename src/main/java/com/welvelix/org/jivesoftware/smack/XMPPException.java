package com.welvelix.org.jivesoftware.smack;

import com.welvelix.org.jivesoftware.smack.packet.XMPPError;

/**
 * A failure of the connection, of authentication or an error answer from the server.
 */
public class XMPPException extends Exception {

	private XMPPError error = null;

	public XMPPException(String message) {
		super(message);
	}

	public XMPPException(String message, Throwable cause) {
		super(message, cause);
	}

	public XMPPException(XMPPError error) {
		super(error.toString());
		this.error = error;
	}

}
