/*
 * Starts SolnoraService when the device finishes booting or the user unlocks the screen, but only
 * when a service check by class name reports that it is not running. Before starting the service
 * it calls CommonUtil.getLoginState, and it passes an intent whose action is "0".
 */
package com.huawei.hotalk.server.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.huawei.hotalk.push.PushUtils;
import com.huawei.hotalk.server.service.SolnoraService;
import com.huawei.hotalk.util.CommonUtil;
import com.huawei.hotalk.util.SolnoRaPrefs;

/**
 * 监听开机广播事件
 */
public class BootReceiver extends BroadcastReceiver
{
    private String logTag = "BootReceiver";
    private Context appContext = null;

    public BootReceiver()
    {}

    @Override
    public void onReceive(Context context, Intent intent)
    {
        SolnoRaPrefs.setContext(context);
        appContext = context;
        
        // Both actions take this one path, and any other action does nothing.
        if ((Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) || Intent.ACTION_USER_PRESENT.equals(intent.getAction()))
                && !PushUtils.isServiceRunning(context, "com.huawei.hotalk.server.service.SolnoraService"))
        {
            CommonUtil.getLoginState(context);
            Intent startIntent = new Intent("0");
            startIntent.setClass(appContext, SolnoraService.class);
            appContext.startService(startIntent);
        }
    }

}
