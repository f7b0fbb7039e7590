package com.huawei.hotalk.iflayer.group.handler;

import java.util.TimerTask;

import com.huawei.hotalk.config.GlobalState;

/**
 * Define the task type for resetting the flag for group chat
 *
 */
final class GroupResetTask extends TimerTask {

	/**
	 * Instance of the group chat implementation
	 * 
	 * @see GroupChatImpl
	 */
	private GroupChatImpl owner;

	/**
	 * Constructor of class {@link GroupResetTask}
	 * 
	 * @param service Instance of the group chat implementation
	 */
	GroupResetTask(GroupChatImpl service) {

		this.owner = service;
	}

	/**
	 * Sets the flag back to true
	 */
	@Override
	public void run() {

		// The task only sets the shared static flag to true; it never reads the stored owner.
		GlobalState.resetFlagGroup = true;
	}

}
