package com.welvelix.org.jivesoftware.smack;

/**
 * Told when the connection closes, normally or on an error, and about reconnection attempts.
 */
public interface ConnectionListener {

	public void connectionClosed();

	public void connectionClosedOnError(Exception e);

	public void reconnectingIn(int seconds);

	public void reconnectionSuccessful();

	public void reconnectionFailed(Exception e);
}
