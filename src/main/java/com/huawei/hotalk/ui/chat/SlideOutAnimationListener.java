/*
 * When the slide-out animation ends, removes the alert layout from the window and resets the
 * activity's alert state so a new alert can be shown.
 */
package com.huawei.hotalk.ui.chat;

import android.view.animation.Animation;

final class SlideOutAnimationListener implements Animation.AnimationListener {

    private ChatCommonActivity activity;
    
    SlideOutAnimationListener(ChatCommonActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationEnd(Animation animation) {

        activity.animAlertLayout.removeAllViews();
        /*
         * 从窗口中移除提示视图
         */
        activity.windowManager.removeView(activity.animAlertLayout);

        // Cleared after removal so the activity holds no reference to the detached layout.
        activity.animAlertLayout = null;
        /*
         * 重置标志
         */
        activity.animAlertShown = false;
    }
}
