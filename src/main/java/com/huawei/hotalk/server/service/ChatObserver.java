/*
 * Content observer that, on each change to the watched content, builds a message with code 8806
 * and passes it to HandlerRegistry.dispatch with id 5.
 */
package com.huawei.hotalk.server.service;

import android.database.ContentObserver;
import android.os.Handler;
import android.os.Message;

import com.huawei.hotalk.handler.HandlerRegistry;

final class ChatObserver extends ContentObserver {

    private SolnoraService service;

    public ChatObserver(SolnoraService notifier, Handler handler) {
        super(handler);
        service = notifier;
    }

    @Override
    public final void onChange(boolean isSelfChange) {
        super.onChange(isSelfChange);
        // No arg or obj is set, so receivers get only the what code.
        Message message = new Message();
        message.what = 8806;
        HandlerRegistry.dispatch(5,
                message);
    }
}
