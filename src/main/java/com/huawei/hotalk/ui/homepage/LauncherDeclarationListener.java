/*
 * Opens the login declaration screen on click, through the launcher's startActivityOf with false
 * and 0 as its extra arguments.
 */
package com.huawei.hotalk.ui.homepage;

import android.view.View;

import com.huawei.hotalk.ui.login.LoginDeclarationActivity;

final class LauncherDeclarationListener implements View.OnClickListener {

    private Launcher launcher;

    LauncherDeclarationListener(Launcher launcher) {
        this.launcher = launcher;
    }

    @Override
    public final void onClick(View v) {
        launcher.startActivityOf(LoginDeclarationActivity.class, false,
                0);
    }

}
