/*
 * Thread that runs the given ContactUploader's uploadLoop once when started.
 */
package com.huawei.hotalk.logic.contact;

final class WaitingThread extends Thread{
	private ContactUploader waiter;
	
	WaitingThread(ContactUploader waiter){
		this.waiter = waiter;
	}
	@Override
	public final void run(){
		waiter.uploadLoop();
	}
}
