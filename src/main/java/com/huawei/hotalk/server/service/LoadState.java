/*
 * Ordered stages of the service's data load, from no state through to complete.
 */
package com.huawei.hotalk.server.service;

public enum LoadState {
	no_state, isStarting, isLoadingVcard, isLoadingContact, isLoadingChatList, isLoadingFriend, loadingComplete
}
