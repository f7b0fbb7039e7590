package com.huawei.hotalk.settings;

/**
 * 连接状态枚举类
 * 
 */
public enum ConnectionState {
	/**
	 * no_connection is the start state and is set again by closeConnection; disconnected marks a
	 * failed connect or a drop.
	 */
	no_connection, 		// 没有连接
	connect_init, 		// 初始化完成
	connecting, 		// 连接中	
	connected, 			// 已经连接
	disconnected		// 已经断开连接
}
