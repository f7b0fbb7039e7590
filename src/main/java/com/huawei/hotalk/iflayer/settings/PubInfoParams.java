/*
 * Holds the three public-info strings carried by code-21 messages.
 */
package com.huawei.hotalk.iflayer.settings;

public final class PubInfoParams {
	public String mobilePub;
	public String emailPub;
	public String searchablePub;
}
