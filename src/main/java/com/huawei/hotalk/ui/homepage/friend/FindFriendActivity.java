/*
 * Find-friend screen with three rows that open MaybeFriendActivity, SearchFriendActivity and
 * ContactsActivity; the last gets come_page set to findfriend_page. onCreate sizes and tiles the
 * title bar, the options menu offers settings and exit, and the back key moves the app to the home
 * screen instead of closing it. onResume records this activity in GlobalState.currentActivity,
 * which other code, such as the chat log delete handler, checks before reloading.
 */
package com.huawei.hotalk.ui.homepage.friend;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.ui.SolnoraActivity;
import com.huawei.hotalk.ui.system.SettingsActivity;
import com.huawei.hotalk.ui.system.SettingsExitDialog;
import com.huawei.hotalk.util.CommonUtil;

public class FindFriendActivity extends SolnoraActivity implements
		View.OnClickListener {
	private TextView titleText;
	private RelativeLayout inviteLayout;
	private RelativeLayout probableLayout;
	private RelativeLayout findFriendLayout;
	private RelativeLayout titleLayout;

	public void onClick(View v) {
		// Each row is matched by its view id. launchActivity gets no bundle except for the invite
		// row.
		switch (v.getId()) {
		default:
			break;
		case R.id.probable:
			launchActivity(MaybeFriendActivity.class, null, false, 0, false);
			break;

		case R.id.findfriend:
			launchActivity(SearchFriendActivity.class, null, false, 0, false);
			break;

		case R.id.invite:
			Bundle bundle = new Bundle();
			bundle.putString("come_page", "findfriend_page");
			launchActivity(ContactsActivity.class, bundle, false, 0, false);
			break;
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.findfriend_item);
		titleText = (TextView) findViewById(R.id.title_text);
		titleText.setText(R.string.findfirend);

		titleLayout = (RelativeLayout) findViewById(R.id.title_layout);
		// The bar height scales from 65 px at density 1.5. Density 2.0 gives 2.0 / 1.5 * 65 =
		// 86.7, truncated to 86, and density 1.0 gives 43.
		double factor = GlobalState.density / 1.5;
		android.view.ViewGroup.LayoutParams params = titleLayout
				.getLayoutParams();
		params.height = (int) (factor * 65);
		titleLayout.setLayoutParams(params);
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.bg_bar_top);
		// The top bar image repeats on both axes instead of stretching to the scaled height.
		BitmapDrawable drawable = new BitmapDrawable(bitmap);
		drawable.setTileModeXY(android.graphics.Shader.TileMode.REPEAT,
				android.graphics.Shader.TileMode.REPEAT);
		drawable.setDither(true);
		titleLayout.setBackgroundDrawable(drawable);

		probableLayout = (RelativeLayout) findViewById(R.id.probable);
		findFriendLayout = (RelativeLayout) findViewById(R.id.findfriend);
		inviteLayout = (RelativeLayout) findViewById(R.id.invite);
		probableLayout.setOnClickListener(this);
		findFriendLayout.setOnClickListener(this);
		inviteLayout.setOnClickListener(this);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Menu item ids 1 and 2 are the ones onOptionsItemSelected switches on.
		menu.add(0, 1, 0, R.string.setting_title).setIcon(
				R.drawable.icon_setting_menu);
		menu.add(0, 2, 0, R.string.exit_title).setIcon(
				R.drawable.icon_leave_menu);
		return super.onCreateOptionsMenu(menu);
	}

	// back sends the app to the home screen instead of finishing
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		boolean handled;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			CommonUtil.startSolnoraService(this, "1");
			// Looks up the default home activity and launches it explicitly with
			// FLAG_ACTIVITY_NEW_TASK (0x10000000), which puts this task in the background.
			android.content.pm.ResolveInfo resolveinfo = getPackageManager()
					.resolveActivity((new Intent("android.intent.action.MAIN"))
							.addCategory("android.intent.category.HOME"), 0);
			android.content.pm.ActivityInfo activityinfo = resolveinfo.activityInfo;
			Intent intent = new Intent("android.intent.action.MAIN");
			intent.addCategory("android.intent.category.HOME");
			intent.setComponent(new ComponentName(activityinfo.packageName,
					activityinfo.name));
			intent.addFlags(0x10000000);
			// Launch failures are ignored. The app is still flagged as in the background and the
			// key is reported as handled.
			try {
				startActivity(intent);
			} catch (android.content.ActivityNotFoundException activitynotfoundexception) {
			} catch (SecurityException securityexception) {
			}
			GlobalState.isInBackground = true;
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, keyEvent);
		}
		return handled;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		default:
			break;
		case 1:
			launchActivity(SettingsActivity.class, null, false, 0, false);
			break;

		case 2:
			launchActivity(SettingsExitDialog.class, null, false, 0, false);
			break;
		}
		// The superclass result is returned for every item, including the two handled here.
		return super.onOptionsItemSelected(item);
	}

	protected void onResume() {
		super.onResume();
		GlobalState.currentActivity = this;
	}
}
