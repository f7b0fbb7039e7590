/*
 * Background task that sends all pending hot-number counters through uploadHotNums, which is
 * started after each addHotNum.
 */
package com.huawei.hotalk.iflayer.bless.impl;

final class UploadHotNumTask implements Runnable
{
    private BlessSmsServiceImpl blessSmsServiceImpl;
    UploadHotNumTask(BlessSmsServiceImpl service) {
        blessSmsServiceImpl = service;
    }

    public final void run() {
        blessSmsServiceImpl.uploadHotNums();
    }
}
