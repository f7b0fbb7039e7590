/*
 * Background task behind requestMsgTypesAsync. It asks for the type list with requesting cleared,
 * so the result only updates the types.
 */
package com.huawei.hotalk.iflayer.bless.impl;

final class MsgTypeRequestTask implements Runnable
{
    private BlessSmsServiceImpl blessSmsServiceImpl;
    MsgTypeRequestTask(BlessSmsServiceImpl service) {
        blessSmsServiceImpl = service;
    }
    public final void run() {
        blessSmsServiceImpl.requesting = false;
        blessSmsServiceImpl.requestMsgTypes();
    }
}
