/*
 * Carries the outcome of one registration step to callbacks; toString formats the event, error
 * code and sid for logging.
 */
package com.huawei.hotalk.iflayer.register;

import com.huawei.hotalk.iflayer.base.RequestState;

public final class RegResponse extends RequestState{
	private String sid = null;
	
	/**
	 * The event goes into the inherited state field and the error code into flags, so getState()
	 * returns the event.
	 */
	public RegResponse(int event, int errorCode) {
		this.flags = errorCode;
		this.state = event;
		this.sid = null;
	}
	
	@Override
	public final String toString(){
		StringBuffer strBuilder = new StringBuffer();
		strBuilder.append("RegResponse:");
		strBuilder.append("event: ").append(state).append(", ");
		strBuilder.append("errorCode: ").append(flags).append(", ");
		strBuilder.append("sid: ").append(this.sid);
		return strBuilder.toString();
	}

}
