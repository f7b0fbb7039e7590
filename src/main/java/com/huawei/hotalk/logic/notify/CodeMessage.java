/*
 * Pairs an integer code with a text; the only public constructor sets both public fields.
 */
package com.huawei.hotalk.logic.notify;

public final class CodeMessage {
	
	private CodeMessage() {
	}
	
	public CodeMessage(int messageType, String body) {
		this.code = messageType;
		this.text = body;
	}
	
    public int code = 0;
    
    public String text = null;
    
}
