package com.huawei.hotalk.iflayer.register;

import com.huawei.hotalk.iflayer.base.ResultCallback;

/**
 * In RegManagerImpl each request returns -1 while GlobalState is not initialized, or 0 once the
 * work is queued. Results come to registered callbacks.
 */
public interface IfRegManager {
	/**
	 * Register callback listener.
	 */
	public int registerCallback(ResultCallback callback);
	
	/**
	 * Unregister callback listener.
	 */
	public void unregisterCallback(ResultCallback callback);
	
	/**
	 * User login.
	 */
	public int login();
	
	/**
	 * Request secretKey from App server.
	 */
	public int requestSecretKey();
	
	/**
	 * Request mcode from App server.
	 */
	public int requestMcode();
	
	/**
	 * Request verification code from App server.
	 */
	public int requestVerifyCode();
	
	/**
	 * Request extra data from server.
	 */
	public int requestExtraData();
}
