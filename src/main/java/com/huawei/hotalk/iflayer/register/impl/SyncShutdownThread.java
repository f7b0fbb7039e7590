/*
 * Background thread that clears the SettingsImpl cache, keeping that work off the calling thread.
 */
package com.huawei.hotalk.iflayer.register.impl;

import com.huawei.hotalk.iflayer.dispatch.SettingsImpl;

final class SyncShutdownThread extends Thread {

    private RegisterHandler handler;

    SyncShutdownThread(RegisterHandler registerHandler) {
        handler = registerHandler;
    }

    @Override
    public final void run() {
        SettingsImpl.getInstance().clearCache();
    }
}
