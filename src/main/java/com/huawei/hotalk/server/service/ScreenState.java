/*
 * Values ScreenReceiver stores in SolnoraService.screenState; Screen_InitState holds until the
 * first screen broadcast arrives.
 */
package com.huawei.hotalk.server.service;

public enum ScreenState {
	Screen_InitState,
	Screen_Off,
	Screen_On,
	Screen_UserPresent;
}
