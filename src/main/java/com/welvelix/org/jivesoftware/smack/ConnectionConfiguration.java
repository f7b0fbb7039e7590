package com.welvelix.org.jivesoftware.smack;

/**
 * Where and how to connect: host, port and the service (domain) name, plus switches. Compression
 * is only asked for and is not negotiated; reconnection is left to the app.
 */
public class ConnectionConfiguration {

	private String host;
	private int port;
	private String serviceName;
	private boolean saslAuthenticationEnabled = true;
	private boolean compressionEnabled = false;
	private boolean reconnectionAllowed = true;
	private boolean debuggerEnabled = false;
	private int connectTimeout = 15000;

	public ConnectionConfiguration(String host, int port, String serviceName) {
		this.host = host;
		this.port = port;
		this.serviceName = serviceName;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getServiceName() {
		return serviceName;
	}

	public boolean isSASLAuthenticationEnabled() {
		return saslAuthenticationEnabled;
	}

	public void setSASLAuthenticationEnabled(boolean saslAuthenticationEnabled) {
		this.saslAuthenticationEnabled = saslAuthenticationEnabled;
	}

	public boolean isCompressionEnabled() {
		return compressionEnabled;
	}

	public void setCompressionEnabled(boolean compressionEnabled) {
		this.compressionEnabled = compressionEnabled;
	}

	public boolean isReconnectionAllowed() {
		return reconnectionAllowed;
	}

	public void setReconnectionAllowed(boolean reconnectionAllowed) {
		this.reconnectionAllowed = reconnectionAllowed;
	}

	public boolean isDebuggerEnabled() {
		return debuggerEnabled;
	}

	public void setDebuggerEnabled(boolean debuggerEnabled) {
		this.debuggerEnabled = debuggerEnabled;
	}

	/**
	 * Milliseconds allowed for the socket connect and for each answer the connection waits for.
	 */
	public int getConnectTimeout() {
		return connectTimeout;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}
}
