/*
 * Shows the feature-introduction pages and sends the user on to Launcher, either from the s_use
 * button or when message 10030 reaches its LoginHandler. onCreate stores the current app version
 * as the upgrade-first-login value, which WelcomeActivity compares to decide whether to show this
 * screen. LoginHandler is registered under HandlerRegistry key 11 in onCreate and onResume and
 * removed in onPause. The contact-manager listener lives from onCreate to onDestroy, and roster
 * results arriving meanwhile can clear SolnoRaPrefs.initialized and ask for a profile refresh.
 */
package com.huawei.hotalk.ui.login;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.handler.HandlerRegistry;
import com.huawei.hotalk.iflayer.base.RequestState;
import com.huawei.hotalk.iflayer.base.ResultCallback;
import com.huawei.hotalk.iflayer.roster.RosterWorker;
import com.huawei.hotalk.iflayer.contact.ContactManagerImpl;
import com.huawei.hotalk.logic.model.ProfileInfo;
import com.huawei.hotalk.ui.SolnoraActivity;
import com.huawei.hotalk.ui.chat.ScrollLayout;
import com.huawei.hotalk.util.CommonUtil;
import com.huawei.hotalk.util.SolnoRaPrefs;

public class LoginNewFunction extends SolnoraActivity implements ResultCallback {

    private Handler                 handler             = new LoginHandler(this);
    private View.OnClickListener    clickListener       = new HomeButtonClickListener(this);
    private ScrollLayout            scrollLayout;

    @Override
    public final void onResult(int resultCode, RequestState state) {
        // Only RosterWorker results in state 2 are acted on; every other request type and state is
        // ignored.
        if ((state instanceof RosterWorker)) {
            switch (((RosterWorker) state).getState()) {
                case 2:
                    if (0 == resultCode && SolnoRaPrefs.initialized) {
                        ProfileInfo profile = GlobalState.selfProfile;
                        // The stored self profile must belong to the current solnoraId. A missing
                        // nickname sets forceRefresh, and either way initialized is cleared, so
                        // later results skip this block until initialized is set again.
                        if (null != profile && GlobalState.solnoraId.equals(profile.jabberId)) {
                            if (TextUtils.isEmpty(profile.nickName)) {
                                SolnoRaPrefs.forceRefresh = true;
                            }
                            SolnoRaPrefs.initialized = false;
                        } else if (-24 == resultCode) {
                            SolnoRaPrefs.initialized = false;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ContactManagerImpl.getInstance().addListener(this);
        setContentView(R.layout.login_new_function);
        // Writing the version here means the next start through WelcomeActivity on this same
        // version goes straight to Launcher.
        SolnoRaPrefs.setUpgradeFirstLogin(CommonUtil.getAppVersionName());
        HandlerRegistry.register(11, handler);
        scrollLayout = (ScrollLayout) findViewById(R.id.fuction_scroll_layout);
        scrollLayout.limitScreens();
        ImageView imageView1 = (ImageView) findViewById(R.id.page1);
        ImageView imageView2 = (ImageView) findViewById(R.id.page2);
        ImageView imageView3 = (ImageView) findViewById(R.id.page3);
        Button button = (Button) findViewById(R.id.s_use);
        // All three page images share the button's listener, but that listener only reacts to the
        // s_use id.
        imageView1.setOnClickListener(clickListener);
        imageView2.setOnClickListener(clickListener);
        imageView3.setOnClickListener(clickListener);
        button.setOnClickListener(clickListener);
    }

    @Override
    protected void onDestroy() {
        ContactManagerImpl.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // Back does not close this screen: it resolves the default home activity, starts it
        // explicitly as a new task, sets exitRequested and returns true to consume the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ResolveInfo ri = getPackageManager().resolveActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0);
            Intent it = new Intent(Intent.ACTION_MAIN);
            it.addCategory(Intent.CATEGORY_HOME);
            it.setComponent(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // If the home activity cannot be found or started, the failure is ignored;
            // exitRequested is set either way.
            try {
                startActivity(it);
            } catch (ActivityNotFoundException e) {
            } catch (SecurityException e) {
            }
            GlobalState.exitRequested = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    protected void onPause() {
        // Unregistering while paused keeps key-11 messages from reaching this screen in the
        // background; onResume registers it again.
        HandlerRegistry.unregister(11);
        super.onPause();
    }

    @Override
    protected void onResume() {
        HandlerRegistry.register(11, handler);
        super.onResume();
    }

}
