/*
 * Keeps a push channel service running and obtains a device token for it. startPushServiceIfNeeded
 * first ensures a service. If GlobalState holds no token, it loads one from DeviceTokenStore when
 * the external push agent package is absent; if no cached token is found, it schedules
 * RegisterTask on the shared GlobalState timer to ask the agent to register after 20 seconds. With
 * a token in hand, push is enabled through SettingsImpl. ensurePushService starts the agent's
 * service when that package is installed and the app's own otherwise, unless either service class
 * is already running.
 */
package com.huawei.hotalk.push;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.text.TextUtils;

import com.lorvitro.android.util.log.Logger;
import com.solnora.push.pushagent.DeviceTokenStore;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.iflayer.dispatch.SettingsImpl;

import java.util.ArrayList;
import java.util.Timer;

public final class PushUtils {
	public static void startPushServiceIfNeeded(Context context) {		
		ensurePushService(context);

		if (TextUtils.isEmpty(GlobalState.deviceToken)) {
			boolean tryLocalCache = false;

			// The local cache is only consulted when the external agent is not installed.
			if(!isPackageInstalled(context, "com.huawei.android.pushagent")) {
				DeviceTokenStore store = new DeviceTokenStore(context);
				String localDt = store.loadToken(GlobalState.packagePrefix);
				if (!TextUtils.isEmpty(localDt) && localDt.length() > 0) {
					GlobalState.deviceToken = localDt;
					tryLocalCache = true;

					SharedPreferences pref1 = context.getSharedPreferences("SolnoRa_Properties_con", Context.MODE_PRIVATE);
					// The token is saved under the same preference key that PushMessagesReceiver
					// compares incoming tokens against.
					pref1.edit().putString("device_token", GlobalState.deviceToken).commit();
					SettingsImpl.getInstance().setPushEnable(1);
				}
			}

			// No cached token: ask the push agent to register after a delay
			if(!tryLocalCache) {
				RegisterTask task = new RegisterTask(context);
				// The timer is created once and reused by later calls through GlobalState.
				if (GlobalState.timer == null) {
					GlobalState.timer = new Timer();
				}
				// 20000 ms is a 20-second delay before the register broadcast.
				GlobalState.timer.schedule(task, 20000L);
			}
		} else {
			SettingsImpl.getInstance().setPushEnable(1);
		}
	}
		
	/**
	 * Returns false for an empty name, a null ApplicationInfo or an unknown package;
	 * GET_UNINSTALLED_PACKAGES also lets uninstalled packages that kept their data count as found.
	 */
	public static boolean isPackageInstalled(Context ctx, String pkg) {
        if(TextUtils.isEmpty(pkg)) {
        	Logger.debug("PushUtils", "PKG:" + pkg + " is empty");
        	return false;
        }
        
        boolean found = false;
		try {
			ApplicationInfo app = ctx.getPackageManager().getApplicationInfo( pkg, PackageManager.GET_UNINSTALLED_PACKAGES);
        	if (app == null) {
        		Logger.debug("PushUtils", "PKG:" + pkg + " ApplicationInfo: null");
        	} else {
        		found = true;
        	}
        } catch (NameNotFoundException nnfe) {
    		Logger.debug("PushUtils", "PKG:" + pkg + " exception:NameNotFoundException");
        }
		return found;
	}
	
	/**
	 * Either service class name counts as running. After a start, the caller's thread sleeps 500
	 * ms to give the service time to come up before the caller continues.
	 */
	public static void ensurePushService(Context contexts) {
		if (!isServiceRunning(contexts, "com.huawei.android.pushagent.SafePushChannelService")
				&& !isServiceRunning(contexts, "com.solnora.push.pushagent.SafePushChannelService")) {
			startPushService(contexts);
			try {
				Thread.sleep(500L);
			} catch (InterruptedException e) {		
			}
		} else {
			Logger.debug("PushUtils", "push service is already running.");
		}
	}
	
    public static boolean isServiceRunning(Context context, String serviceName) {
        boolean isService = false;
        java.util.List<ActivityManager.RunningServiceInfo> runningServices = ((ActivityManager) context
                .getSystemService(android.content.Context.ACTIVITY_SERVICE)).getRunningServices(GlobalState.runningServicesLimit);
        for (int i = 0; i < runningServices.size(); i++) {
            // Requires an exact match on the full class name.
            if (runningServices.get(i).service.getClassName().toString().equals(serviceName)) {
                isService = true;
                break;
            }
        }
        return isService;
    }
	
	public static void startPushService(Context context) {
        Intent intent = new Intent();
        if (isPackageInstalled(context, "com.huawei.android.pushagent")) {
            intent.setAction("com.huawei.android.push.START_SERVICE");
            intent.setPackage("com.huawei.android.pushagent");
        } else {
            intent.setAction("com.solnora.android.push.START_SERVICE");
            // Without the agent, the start intent is confined to this app's own package.
            intent.setPackage(context.getPackageName());
        }
        // FLAG_INCLUDE_STOPPED_PACKAGES exists from API 12 and lets the intent reach a package
        // that is in the stopped state.
        if (Build.VERSION.SDK_INT >= 12) {
            intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }
        context.startService(intent);
	}
}
