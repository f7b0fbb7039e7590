package com.huawei.hotalk.logic.sms;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.server.service.SolnoraService;

/**
 * <p>
 * Handler that starts SolnoraService on behalf of SmsReceiver.
 */
final class ReceiverHandler extends Handler {
    /** The receiver which owns this handler. */
    private SmsReceiver receiver;
        
    /**
     * Construct a handler.
     * 
     * @param caller the receiver which owns this handler
     */
    ReceiverHandler(final SmsReceiver caller) {
        
        // State initialization
        super();
        receiver = caller;
    }
    
    /** {@inheritDoc} */
    @Override
    public final void handleMessage(final Message message) {
        super.handleMessage(message);
        switch (message.what) {
        /* 启动HotalkService */
        case 1:
            Intent intent = new Intent("7");
            intent.setClass(receiver.context, SolnoraService.class);
            receiver.context.startService(intent);
            Logger.debug("SmsReceiver", "start solnora service");
            break;
        default:
            break;
        }
    }
}
