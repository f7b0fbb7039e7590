/*
 * Flips the launcher's isSecretRead flag on each click and swaps the given icon to match. The "on"
 * drawable shows when the flag becomes true, and the plain one when it becomes false. The flag
 * lives on the launcher, so its state is shared beyond this listener.
 */
package com.huawei.hotalk.ui.homepage;

import android.view.View;
import android.widget.ImageView;

import com.solnora.R;

final class LauncherToggleListener implements View.OnClickListener {

    private Launcher launcher;
    private final ImageView icon;

    LauncherToggleListener(Launcher launcher, ImageView view) {
        this.launcher = launcher;
        icon = view;
    }

    @Override
    public final void onClick(View v) {
        if (launcher.isSecretRead) {
            launcher.isSecretRead = false;
            icon.setImageResource(R.drawable.ico_choose);
        } else {
            launcher.isSecretRead = true;
            icon.setImageResource(R.drawable.ico_choose_on);
        }
    }

}
