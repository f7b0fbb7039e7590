/*
 * Interface with one method, onComplete, which takes no arguments and returns nothing.
 */
package com.huawei.hotalk.logic.contact;

public interface Callback {
	void onComplete();
}
