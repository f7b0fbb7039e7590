package com.welvelix.org.jivesoftware.smackx;

/**
 * Chat states (XEP-0085); each is sent as an element of that name.
 */
public enum ChatState {
	active, composing, paused, inactive, gone
}
