/*
 * Turns a set of push and account broadcasts into the app's own actions and resends them. It does
 * nothing when the push agent package checked below is installed. A connectivity change calls the
 * push-service check directly instead of forwarding, and null, blank or unknown actions are
 * ignored.
 */
package com.solnora.push.pushcontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.push.PushUtils;
import com.huawei.hotalk.util.SolnoRaPrefs;

/**
 * 广播接收器呢
 */
public class SolnoraPushBroadcastReceiver extends BroadcastReceiver {
	// 连接变化的Action
	private final String connectivityAction = "android.net.conn.CONNECTIVITY_CHANGE";
	// 华为的pushservice开启的Action
	private final String pushOnAction = "com.huawei.intent.action.PUSH_ON";
	// 华为的pushservice关闭的Action
	private final String pushOffAction = "com.huawei.intent.action.PUSH_OFF";
	// 华为统一账号状态的Action
	private final String unifiedStatusAction = "com.huawei.android.UnifiedAccount.Status";

	private final String tag = "SolnoraPushBroadcastReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		// The prefs context is set even when the method returns early below.
		SolnoRaPrefs.setContext(context);
		// 华为pushagent存在时，不处理我们自己的pushservice
		if (PushUtils.isPackageInstalled(context,
				"com.huawei.android.pushagent")) {
			return;
		}
		// 获得交互的Action
		String action = intent.getAction();
		// Null or whitespace-only actions are skipped.
		if ((action != null) && (action.trim().length() > 0)) {
			Logger.log(tag, "action=" + action);
			// 设定要转发给我们自己的广播action
			Intent pusherIntent = new Intent();
			boolean forward = true;
			// 当发起的Action是连接变化调用push服务检测
			if (connectivityAction.equals(action)) {
				// Connectivity changes only check the push service and send no broadcast.
				PushUtils.ensurePushService(context);
				return;
			// 当Action是pushOn广播的时候，设定一个启动动作广播
			} else if (pushOnAction.equals(action)) {
				pusherIntent.setAction("com.solnora.intent.action.PUSH_ON");
			} else if (pushOffAction.equals(action)) {
				// 当Action是pushOff广播的时候，设定一个关闭动作广播
				pusherIntent.setAction("com.solnora.intent.action.PUSH_OFF");
			} else if (unifiedStatusAction.equals(action)) {
				// 当Action是统一账号状态的广播的时候，设定一个对应的广播
				pusherIntent
						.setAction("com.solnora.android.UnifiedAccount.Status");
			} else {
				// Unknown actions clear the flag, so nothing is sent.
				forward = false;
			}
			if (forward) {
				// 发送给我们自己的广播
				context.sendBroadcast(pusherIntent);
			}
		}
	}

}
