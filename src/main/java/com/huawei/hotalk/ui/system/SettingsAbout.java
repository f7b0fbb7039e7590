package com.huawei.hotalk.ui.system;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.ui.SolnoraActivity;
import com.huawei.hotalk.ui.login.LoginDeclarationActivity;
import com.huawei.hotalk.util.LinkSpan;

/**
 * 关于天天聊界面
 */
public class SettingsAbout extends SolnoraActivity implements View.OnClickListener {
	/**
	 * 版权
	 */
	private TextView copyrightView = null;

	/**
	 * 服务与保密
	 */
	private TextView secrecyView = null;
	
	private TextView currentVersionView = null;

	private TextView latestVersionView = null;
	
	

	// 取得当前版本
	private String getVersionName() {
		// If the package lookup fails, the empty string is returned, so the current-version label
		// shows with no number after it.
		String versionName = "";
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return versionName;
	}

	@Override
	public void onClick(View view) {
		// Only the declaration view registers this listener, and other ids are ignored.
		switch (view.getId()) {
		case R.id.service_secrecy:
			launchActivity(LoginDeclarationActivity.class, null, false,
					0, false);
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.setting_about);
		copyrightView = (TextView) findViewById(R.id.setting_copyright_uri);
		String copyrightUri = getString(R.string.setting_copyright_uri);
		SpannableString spannableString = new SpannableString(copyrightUri);
		spannableString.setSpan(new LinkSpan("http://" + copyrightUri), 0, copyrightUri.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		copyrightView.setText(spannableString);
		secrecyView = (TextView)findViewById(R.id.service_secrecy);
		currentVersionView = (TextView) findViewById(R.id.current_version);
		latestVersionView = (TextView) findViewById(R.id.latest_version);
		String currentString = getResources().getString(
				R.string.setting_current_version);
		String currentVersion = getVersionName();
		currentVersionView.setText(currentString + currentVersion);
		String latest = getResources().getString(
				R.string.setting_latest_version);
		// A null latestVersion means the latest version is unknown. The user gets a toast, and the
		// label is shown without a number.
		if (GlobalState.latestVersion != null) {
			latestVersionView.setText(latest + GlobalState.latestVersion);
		} else {
			Toast.makeText(SettingsAbout.this, R.string.version_get_fail, 2000).show();
			latestVersionView.setText(latest);
		}
		// Taps on the declaration text reach onClick.
		secrecyView.setOnClickListener(this);
		SpannableString spannableSecrecy = new SpannableString(getString(R.string.login_declatation));
		spannableSecrecy.setSpan(new LinkSpan(""), 0, getString(R.string.login_declatation).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		secrecyView.setText(spannableSecrecy);
	}
}
