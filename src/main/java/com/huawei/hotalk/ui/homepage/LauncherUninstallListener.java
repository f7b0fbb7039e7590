/*
 * On any button, opens the system's delete screen for the app's own package by sending
 * ACTION_DELETE with a package: URI. The user still confirms the removal on that screen.
 */
package com.huawei.hotalk.ui.homepage;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class LauncherUninstallListener implements DialogInterface.OnClickListener {

    private Launcher launcher;

    LauncherUninstallListener(Launcher launcher) {
        this.launcher = launcher;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Uri packageURI = Uri.parse("package:com.huawei.hotalk");
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
        launcher.startActivity(uninstallIntent);
    }

}
