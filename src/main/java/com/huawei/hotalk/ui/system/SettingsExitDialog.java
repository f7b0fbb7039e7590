/*
 * Exits the app: it releases service resources, disconnects, and finishes all activities. Then, if
 * neither of two named push services is running, it starts the push service. Finally it kills its
 * own process.
 */
package com.huawei.hotalk.ui.system;

import android.os.Bundle;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.push.PushUtils;
import com.huawei.hotalk.server.service.SolnoraService;
import com.huawei.hotalk.ui.SolnoraActivity;
import com.huawei.hotalk.util.CommonUtil;

/**
 * 退出界面
 */
public class SettingsExitDialog extends SolnoraActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The service may not exist, so its resources are released only when an instance is
		// present.
		if (SolnoraService.getInstance() != null)
			SolnoraService.getInstance().releaseResources();

		CommonUtil.disconnectAndClear(false);
		CommonUtil.finishAllActivities();

		// The push service is started only if both name checks report it is not running.
		boolean bIsStart = PushUtils.isServiceRunning(appContext, "com.huawei.android.pushagent.SafePushChannelService") || 
				PushUtils.isServiceRunning(appContext, "com.solnora.push.pushagent.SafePushChannelService");
		
		if (!bIsStart) {
			Logger.log("SettingsExitDialog", "----start---Push------"); 
			PushUtils.ensurePushService(appContext);
		}
		
		// killProcess normally ends the process at once. System.exit and finish run only if it
		// returns, and a SecurityException is ignored so that finish is still reached.
		try {
			android.os.Process.killProcess(android.os.Process.myPid()); 
			System.exit(0);
		} catch (SecurityException e) {
		}
		finish();
	}
}
