package com.huawei.hotalk.iflayer.register.impl;

import com.huawei.hotalk.iflayer.dispatch.SettingsImpl;

/**
 * Clears the SettingsImpl cache on its own thread, so the caller is not blocked.
 */
final class SyncShutdownThread extends Thread {

    private RegisterHandler handler;

    SyncShutdownThread(RegisterHandler obj) {
        handler = obj;
    }

    @Override
    public final void run() {
        SettingsImpl.getInstance().clearCache();
    }
}
