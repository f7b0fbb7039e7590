/*
 * Background thread that starts the push service if needed, using the Context that
 * RegManagerImpl.getInstance() stores statically.
 */
package com.huawei.hotalk.iflayer.register.impl;

import com.huawei.hotalk.push.PushUtils;

final class PushRegisterThread extends Thread {

    private RegisterHandler handler;

    PushRegisterThread(RegisterHandler registerHandler) {
        handler = registerHandler;
    }

    @Override
    public final void run() {
        PushUtils.startPushServiceIfNeeded(RegManagerImpl.context);
    }
}
