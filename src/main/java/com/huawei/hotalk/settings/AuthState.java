package com.huawei.hotalk.settings;

/**
 * 鉴权状态枚举类
 * 
 */
public enum AuthState {
	/**
	 * authing holds only during a SASL call; authfailed is set after an XMPPException.
	 */
	no_auth, 			// 没有鉴权
	authing, 			// 鉴权中
	authed, 			// 已经鉴权
	authfailed			// 鉴权失败
}
