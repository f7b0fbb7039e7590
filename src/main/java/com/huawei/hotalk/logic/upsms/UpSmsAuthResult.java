/*
 * Parsed check reply; resultCode stays -1 unless a result element sets it, so a missing element
 * never reads as success.
 */
package com.huawei.hotalk.logic.upsms;

public final class UpSmsAuthResult {
	/**
	 * 请求响应信息：0：成功
	 */
	public int resultCode = -1;

	/**
	 * 上行短信使用的version信息。
	 */
	public String version = "";

	/**
	 * 上行短信验证通过标记，1：已通过。
	 */
	public String existFlag = "";

	/**
	 * 错误码。
	 */
	public String errorCode = "";

	/**
	 * 错误描述信息。
	 */
	public String errorDesc = "";
	
}
