/*
 * Background task started by handleType that writes a batch of newly received messages to the
 * SmsCacheManager disk cache. The in-memory list is updated separately.
 */
package com.huawei.hotalk.iflayer.bless.impl;

import com.huawei.hotalk.logic.smscache.SmsCacheManager;

import java.util.ArrayList;

final class UploadListTask implements Runnable
{
    private final ArrayList messages;
    private BlessSmsServiceImpl blessSmsServiceImpl;

    UploadListTask(BlessSmsServiceImpl service, ArrayList hotMessages) {
        blessSmsServiceImpl = service;
        messages = hotMessages;
    }


    public final void run() {
        // The list given at construction is saved as is; it holds only the new messages.
        SmsCacheManager.getInstance(blessSmsServiceImpl.context).saveMessages(messages);
    }
}
