/*
 * Single-method contract through which PacketDispatcher delivers each routed packet response.
 */
package com.huawei.hotalk.iflayer;

public interface PacketCallback {
	void onResponse(PacketResponse response);
}
