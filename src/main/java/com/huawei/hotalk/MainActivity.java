/*
 * Runs the app's startup: it converts stored service tokens after an upgrade, makes a folder on
 * external storage and starts SolnoraService with an action string picked from the login state. If
 * the launch intent is a view or share and the service instance already exists, the intent goes on
 * to the message screen or the welcome screen. Otherwise run() works on a worker thread: it polls
 * SolnoraService until loading is complete, then picks the next screen. That screen depends on the
 * login state and on whether the stored first-login version matches the running version.
 */
package com.huawei.hotalk;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import com.lorvitro.android.util.log.Logger;
import com.lorvitro.android.service.storage.FileUtil;
import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.config.ServerConfig;
import com.huawei.hotalk.crashcatch.CrashHandler;
import com.huawei.hotalk.logic.notification.RemindMessageManager;
import com.huawei.hotalk.logic.pinyin.ContactInfoManager;
import com.huawei.hotalk.logic.register.RegisterReportManager;
import com.huawei.hotalk.server.service.SolnoraService;
import com.huawei.hotalk.server.service.LoadState;
import com.huawei.hotalk.ui.homepage.Launcher;
import com.huawei.hotalk.ui.login.AccountLoginSuperActivity;
import com.huawei.hotalk.ui.login.LoginNewFunction;
import com.huawei.hotalk.ui.login.WelcomeActivity;
import com.huawei.hotalk.ui.message.NewMessageActivity;
import com.huawei.hotalk.util.CommonUtil;
import com.huawei.hotalk.util.SolnoRaPrefs;

import java.io.File;

public class MainActivity extends AccountLoginSuperActivity implements
		Runnable {
	/**
	 * Runs this activity's run() so the polling loop and screen choice stay off the UI thread.
	 */
	private Thread workerThread;
	/**
	 * The intent that started the activity; it is reused both as the crash restart target and as
	 * the intent sent to NewMessageActivity.
	 */
	private Intent launchIntent;
	private final String logTag = "MainActivity";

	/************************************************************************/
	/* life circle methods */
	/************************************************************************/

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only ACTION_DOWN of HOME and BACK is consumed, by returning true without calling super;
		// every other event, including the key-up of those keys, goes to the superclass.
		boolean result = true;
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			int currentKeyCode = event.getKeyCode();
			switch (currentKeyCode) {
			case KeyEvent.KEYCODE_HOME:
			case KeyEvent.KEYCODE_BACK:
				return result;
			default:
				break;
			}
		}
		result = super.dispatchKeyEvent(event);
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SolnoRaPrefs.setContext(appContext);
		SolnoRaPrefs.setContext(appContext);
		// Tokens are re-encrypted only when a stored version exists, compares greater than 1.2.10,
		// and differs from the running version. For example, stored 1.3.0 with running 1.4.0
		// converts, while stored 1.4.0 with running 1.4.0 skips.
		String firstLoginVersion = SolnoRaPrefs.getUpgradeFirstLogin();
		// 根据版本判断是否进行key的升级
		if (!TextUtils.isEmpty(firstLoginVersion) 
				&& CommonUtil.compareVersion(firstLoginVersion, "1.2.10") > 0
				&& !firstLoginVersion.equals(CommonUtil.getAppVersionName())) {
			SharedPreferences settingPreference = currentContext
					.getSharedPreferences("SolnoRa_Properties",
							Context.MODE_PRIVATE);			
			String serviceToken = settingPreference.getString("solnora_service_token", "");
			String base64ServiceToken = settingPreference.getString("solnora_base64_service_token", "");
			
			// Both tokens must be present. If encryption throws, both keys are removed and the
			// GlobalState copies are cleared, so a half-converted pair is never kept. If either
			// token is empty, both are removed.
			if (!TextUtils.isEmpty(serviceToken) && !TextUtils.isEmpty(base64ServiceToken)) {
				//重新加密
				try {
					serviceToken = CommonUtil.encrypt(serviceToken);
					base64ServiceToken = CommonUtil.encrypt(base64ServiceToken);
					
					settingPreference.edit().putString("solnora_service_token", serviceToken).commit();
					settingPreference.edit().putString("solnora_base64_service_token", base64ServiceToken).commit();
				} catch(Exception e) {
					// 如果加密失败，就移除该两个属性
					settingPreference.edit().remove("solnora_service_token").commit();
					settingPreference.edit().remove("solnora_base64_service_token").commit();
					
					GlobalState.serviceToken = null;
					GlobalState.base64ServiceToken = null;
				}
			} else {
				// 如果有其中一个属性为空，则另一个属性也不要
				settingPreference.edit().remove("solnora_service_token").commit();
				settingPreference.edit().remove("solnora_base64_service_token").commit();
			}
		}

		// The folder is made only when storage is mounted; the mkdirs result is ignored and
		// exceptions are only logged.
		if (CommonUtil.isExternalStorageMounted()) {
			File solnoraHome = new File("/sdcard/solnora");
			if (!solnoraHome.exists()) {
				try {
					solnoraHome.mkdirs();
				} catch (Exception e) {
					Logger.log(logTag,
							"No sdcard and the solnora directory can not be created.");
				}
			}
		}

		Intent newService;
		// Any login state other than -1 starts the service with action "2"; -1 starts it with "0".
		if (CommonUtil.getLoginState(appContext) != -1) {
			newService = new Intent("2");
			newService.setClass(this, SolnoraService.class);
			startService(newService);
		} else {
			newService = new Intent("0");
			newService.setClass(this, SolnoraService.class);
			startService(newService);
		}

		launchIntent = this.getIntent();
		// Wraps the launch intent in a PendingIntent so CrashHandler can reopen this activity.
		CrashHandler.restartIntent = PendingIntent.getActivity(
				getApplicationContext(), 0, launchIntent,
				Intent.FLAG_ACTIVITY_NEW_TASK);

		String action = launchIntent.getAction();
		// A view, sendto, send or send-multiple intent is handled here only when the service
		// instance exists. Both branches call finish(), so the worker thread never starts for
		// these launches.
		if (SolnoraService.getInstance() != null
				&& action != null
				&& (launchIntent.getAction().equals(Intent.ACTION_VIEW)
						|| launchIntent.getAction().equals(
								Intent.ACTION_SENDTO)
						|| Intent.ACTION_SEND.equals(launchIntent
								.getAction()) || Intent.ACTION_SEND_MULTIPLE
							.equals(launchIntent.getAction()))) {// 情况为短信打开或是uri打开或者是其他应用程式传送
			if (CommonUtil.getLoginState(appContext) != -1) {
				// Retargets the same intent, keeping its data and extras, to NewMessageActivity.
				launchIntent.setClass(this, NewMessageActivity.class);
				this.startActivity(launchIntent);
				finish();
			} else {
				openWelcome();
				Toast.makeText(this,
						getResources().getString(R.string.share_logout),
						Toast.LENGTH_SHORT).show();
				finish();
			}
		} else {

			setContentView(R.layout.main_new);

			// run() starts only after the service was started above, since it polls that service's
			// state.
			workerThread = new Thread(this);
			workerThread.start();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/************************************************************************/
	/* implement runnable */
	/************************************************************************/

	@Override
	public void run() {
		initScreenMetrics();
		RemindMessageManager.getInstance(MainActivity.this).clearAll();
		// Polls every 100 ms with no timeout; an interrupt is printed and the loop keeps waiting.
		while (LoadState.loadingComplete != SolnoraService.getServiceState()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// A crash report is sent only when the pending flag, KEEP_ALIVE_ON and crash.txt in the
		// files dir are all true.
		if (GlobalState.crashReportPending && ServerConfig.KEEP_ALIVE_ON
				&& new File(getFilesDir(), "crash.txt").exists()) {
			CrashHandler.getInstance().sendCrashReport();
		}

		// 检查软件是否第一次启动
		String versionInfo = CommonUtil.getAppVersionName();
		String firstLoginVesion = SolnoRaPrefs.getUpgradeFirstLogin();
		// An empty stored first-login version triggers the registration report event.
		if (TextUtils.isEmpty(firstLoginVesion)) {
            RegisterReportManager.getInstance(appContext).reportEvent();
		}
		// When the stored version differs from the running one, the guide resources under the
		// files dir are deleted.
		if (!firstLoginVesion.equals(versionInfo)) {				
			String guidePath = currentContext.getFilesDir().getAbsolutePath()
					+ "/" + "guide" + "/";
			FileUtil.deleteDir(new File(guidePath));
			Logger.log(logTag,
					new StringBuilder(
							"update, remove guide page resources-----")
							.toString());
		}
		// 判断是否自动登录
		if (CommonUtil.getLoginState(appContext) != -1) {
			// User id and public info are loaded before the contact lookup, which uses
			// GlobalState.currentPhone.
			SolnoRaPrefs.loadUserId();
			SolnoRaPrefs.loadPublicInfo();
			GlobalState.currentContact = ContactInfoManager.getInstance(this)
					.getContactByPhone(GlobalState.currentPhone);
			if (!TextUtils.isEmpty(firstLoginVesion) && firstLoginVesion.equals(versionInfo)) {
				launchActivity(Launcher.class, null, false, 0,
						true);
			} else {
				launchActivity(LoginNewFunction.class, null, false, 0,
						true);
			}

		} else if (!TextUtils.isEmpty(firstLoginVesion)
				&& firstLoginVesion.equals(versionInfo)) {
			//确保 SolnoRaPrefs.context不为空
			if (null == SolnoRaPrefs.getContext()) {
				SolnoRaPrefs.setContext(this.getApplicationContext());						
			}
			//获取自动注册次数
			int autoRegistTimes = SolnoRaPrefs.getAutoRegisterTimes();
			//判断自动注册次数是否大于于规定的最大停
			int maxAutoRegistTimes = 5;
			// The counter is saved before the service is started with action "6". A stored count
			// of 4 becomes 5 and starts the service; on the next launch 5 < 5 fails, so no service
			// is started, but Launcher still opens.
			if(autoRegistTimes < maxAutoRegistTimes){					
				//当需要自动注册，则发起自动注册
				autoRegistTimes = autoRegistTimes + 1;
				//保存注册的次数
				SolnoRaPrefs.setAutoRegisterTimes(autoRegistTimes);
				//初始化已经执行
				SolnoRaPrefs.initialized = true;

				Intent newService = new Intent("6");
				newService.setClass(this, SolnoraService.class);
				startService(newService);
			}
			Logger.log(logTag, "app not first startup, auto regist times: " + autoRegistTimes + ", and max times limit: " + maxAutoRegistTimes);
			
			launchActivity(Launcher.class, null, false, 0, true);
		} else {
			// Reached when not logged in and the stored version is empty or differs from the
			// running one.
			launchActivity(WelcomeActivity.class, null, false, 0, true);
		}
	}
}
