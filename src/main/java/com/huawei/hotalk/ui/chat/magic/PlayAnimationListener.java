/*
 * Hides MagicMainActivity's preview once its shrink animation finishes by calling hidePreview from
 * onAnimationEnd; start and repeat events are ignored.
 */
package com.huawei.hotalk.ui.chat.magic;

import android.view.animation.Animation;

final class PlayAnimationListener implements Animation.AnimationListener {
    private MagicMainActivity activity;
    PlayAnimationListener(MagicMainActivity activity) {
        this.activity = activity;
    }
    @Override
    public final void onAnimationEnd(Animation animation) {
        activity.hidePreview();
    }
    @Override
    public final void onAnimationRepeat(Animation animation) {
    }
    @Override
    public final void onAnimationStart(Animation animation) {
    }
}
