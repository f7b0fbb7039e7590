package com.huawei.hotalk.logic.upsms;

public interface UpSmsRegisterCallback2 {
	
	void onSuccess();

	void onFailure();
}
