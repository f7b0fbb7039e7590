/*
 * When the alert animation ends, it tears down the voice alert overlay: it empties the layout,
 * removes it from the window manager, clears the activity's reference and marks the alert as no
 * longer shown.
 */
package com.huawei.hotalk.ui.message;

import android.view.animation.Animation;

final class VoiceAnimationListener implements Animation.AnimationListener {

  private NewMessageActivity activity;

  VoiceAnimationListener(NewMessageActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onAnimationEnd(Animation animation) {
    activity.alertLayout.removeAllViews();
    activity.windowManager.removeView(activity.alertLayout);
    activity.alertLayout = null;
    activity.alertShown = false;
  }

  @Override
  public final void onAnimationRepeat(Animation animation) {
  }

  @Override
  public final void onAnimationStart(Animation animation) {
  }
}
