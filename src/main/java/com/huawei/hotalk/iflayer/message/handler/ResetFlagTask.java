package com.huawei.hotalk.iflayer.message.handler;

import java.util.TimerTask;

import com.huawei.hotalk.config.GlobalState;

/**
 * Define the task type for resetting the flag for single chat
 *
 */
final class ResetFlagTask extends TimerTask {

	/**
	 * Instance of the single chat implementation
	 * 
	 * @see SingleChatManager
	 */
	private SingleChatManager service;

	/**
	 * Constructor of class {@link ResetFlagTask}
	 * 
	 * @param service Instance of the single chat implementation
	 */
	ResetFlagTask(SingleChatManager service) {
		this.service = service;
	}

	/**
	 * Sets the flag back to true
	 */
	@Override
	public void run() {
		// The task only sets the shared static flag to true and never reads the stored service;
		// each run overwrites it.
		GlobalState.resetFlagSingle = true;
	}
}
