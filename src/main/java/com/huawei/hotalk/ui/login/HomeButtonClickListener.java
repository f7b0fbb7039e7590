/*
 * Click listener for the feature-intro screen: only the s_use button opens Launcher, while the
 * page images that LoginNewFunction also wires here fall to default and do nothing.
 */
package com.huawei.hotalk.ui.login;

import android.view.View;

import com.solnora.R;
import com.huawei.hotalk.ui.homepage.Launcher;

/**
 * 点击事件监听
 *
 */
final class HomeButtonClickListener implements View.OnClickListener {

    private LoginNewFunction function;

    HomeButtonClickListener(LoginNewFunction accountUserGuideActivity) {
        this.function = accountUserGuideActivity;
    }

    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
            case R.id.s_use:
                function.launchActivity(Launcher.class, null, false, 0, true);
                break;
            default:
                break;
        }

    }
}
