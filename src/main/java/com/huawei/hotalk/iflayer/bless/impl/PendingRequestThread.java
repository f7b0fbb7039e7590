/*
 * Started by handleType after a full sync receives the type list. For each type except -1 it sends
 * a hot-number request, once a request time has been stored, and then a message request. A call is
 * sent only if no record exists for it or its last record is "fail". It then releases the sync
 * lock and stores the current time.
 */
package com.huawei.hotalk.iflayer.bless.impl;

import com.huawei.hotalk.config.GlobalState;

final class PendingRequestThread extends Thread
{
    private BlessSmsServiceImpl blessservice;
    PendingRequestThread(BlessSmsServiceImpl service) {
        blessservice = service;
    }
    
    @Override
    public final void run() {
        
        if (blessservice.msgTypes != null && blessservice.msgTypes.size() != 0)
        {
            // Iterates over an array copy of the keys, so changes to msgTypes from other threads
            // do not disturb the loop.
            for (Object i : blessservice.msgTypes.keySet().toArray()) {
                if ((Integer)i == -1) continue;
                
                try {
                    sleep(1);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                
                /**
                 * RequestNewHotNums First
                 */
                // only when a request time has been stored
                long sendTime = Long.parseLong(blessservice.getPref(BlessSmsServiceImpl.PREF_NAME_BLESS_SMS, BlessSmsServiceImpl.PREF_KEY_TIME));
                // On a first sync no time is stored yet, so only messages are requested and hot
                // numbers are skipped.
                if (sendTime != 0) {
                    if (BlessSmsServiceImpl.requestStatus.containsKey("requestHotNum" + (Integer)i)) {
                        // As in requestMsgTypes, the == test relies on the stored value being the
                        // interned literal "fail".
                        if (BlessSmsServiceImpl.requestStatus.get("requestHotNum" + (Integer)i) == "fail") {
                            BlessSmsServiceImpl.requestStatus.put("requestHotNum" + (Integer)i, BlessSmsServiceImpl.REQUEST_STATE_REQUEST);
                            blessservice.requestHotMsg(i + "");
                        }
                    }
                    else {
                        
                        BlessSmsServiceImpl.requestStatus.put("requestHotNum" + (Integer)i, BlessSmsServiceImpl.REQUEST_STATE_REQUEST);
                        blessservice.requestHotMsg(i + "");
                    }
                }
                
                /**
                 * Then Request SMS
                 */
                if (BlessSmsServiceImpl.requestStatus.containsKey("requestSMS" + (Integer)i)) {
                    if (BlessSmsServiceImpl.requestStatus.get("requestSMS" + (Integer)i) == "fail") {
                        BlessSmsServiceImpl.requestStatus.put("requestSMS" + (Integer)i, BlessSmsServiceImpl.REQUEST_STATE_REQUEST);
                        blessservice.requestNewMessages(i + "");
                    }
                }
                else {
                    BlessSmsServiceImpl.requestStatus.put("requestSMS" + (Integer)i, BlessSmsServiceImpl.REQUEST_STATE_REQUEST);
                    blessservice.requestNewMessages(i + "");
                }
            }
            
            // Runs only if there were types to request. Storing the time here makes the next start
            // load from cache for 24 hours.
            GlobalState.blessRequestRunning = false;
            blessservice.requesting = false;
            blessservice.savePref(BlessSmsServiceImpl.PREF_NAME_BLESS_SMS, BlessSmsServiceImpl.PREF_KEY_TIME, System.currentTimeMillis()+"");
        }

    }
}
