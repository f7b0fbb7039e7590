/*
 * Startup routine run on a background thread by startSync. When SmsCacheManager lists cache files,
 * it deletes them and clears both preference files. With no stored request time it starts a full
 * sync. Otherwise it uploads pending hot numbers and rebuilds msgTypes and hotNumsByType from
 * preferences and the disk cache. It then either requests again or replays the cached types to the
 * listener. GlobalState.blessRequestRunning serves as the lock that keeps two syncs from running
 * at once.
 */
package com.huawei.hotalk.iflayer.bless.impl;

import com.solnora.R;
import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.logic.model.HotMessage;
import com.huawei.hotalk.logic.smscache.SmsCacheManager;
import com.huawei.hotalk.settings.XmppConnectionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

final class InitSyncTask implements Runnable
{
    private BlessSmsServiceImpl blessSmsServiceImpl;
    InitSyncTask(BlessSmsServiceImpl service) {
        blessSmsServiceImpl = service;
    }

    public final void run() {
        
        // The service may have been built before the connection manager had a context.
        if (blessSmsServiceImpl.context == null) blessSmsServiceImpl.context = XmppConnectionManager.getInstance().getContext();
        // delete the cache files listed by SmsCacheManager
        SmsCacheManager manager = SmsCacheManager.getInstance(blessSmsServiceImpl.context);
        // A non-null list, even an empty one, also wipes both preference files, which sends the
        // run into the first-sync branch below.
        ArrayList files = manager.listCacheFiles();
        if (files != null) {
            for (String str : (ArrayList<String>)files) {
                if (str != null && str.length() > 0) {
                    File f = new File(str);
                    f.delete();
                }
            }
            // clear the stored preferences as well
            blessSmsServiceImpl.clearPrefs(BlessSmsServiceImpl.PREF_NAME_BLESS_SMS);
            blessSmsServiceImpl.clearPrefs(BlessSmsServiceImpl.PREF_NAME_UPLOAD_HOT_NUM);
        }
        // The stored time reads "0" when absent, so 0 means no sync has completed or been
        // requested.
        long prevTime = Long.parseLong(blessSmsServiceImpl.getPref(BlessSmsServiceImpl.PREF_NAME_BLESS_SMS, BlessSmsServiceImpl.PREF_KEY_TIME));
        // If a sync already holds the lock, a first run does nothing further.
        if (prevTime == 0 && !GlobalState.blessRequestRunning) {
            
            // set the locker GlobalState.blessRequestRunning
            GlobalState.blessRequestRunning = true;
            
            blessSmsServiceImpl.requesting = true;
            blessSmsServiceImpl.requestMsgTypes();
            
        }
        
        else if (prevTime != 0)
        {
            long now = System.currentTimeMillis();
            // upload the hotNum if any
            blessSmsServiceImpl.uploadHotNums();
            
            // abs keeps a stored time that lies in the future from blocking the refresh.
            long interval = Math.abs(prevTime - now);
            // load the msgTypes
            Map prefs = blessSmsServiceImpl.readPrefs(BlessSmsServiceImpl.PREF_NAME_BLESS_SMS);
            int msgType = -2;
            if (prefs != null) {
                Set msgTypeMap = prefs.keySet();
                for (Object keyTmp : msgTypeMap) {
                    String key = (String)keyTmp;
                    if (key.startsWith("msgType&")) {
                        if(blessSmsServiceImpl.msgTypes == null) blessSmsServiceImpl.msgTypes = new HashMap();
                        try {
                            msgType = Integer.parseInt(key.split("&")[1]);
                            String sended = null;
                            if (msgType == -1)
                                sended = blessSmsServiceImpl.context.getString(R.string.sended_sms);
                            else
                                sended = (String) prefs.get(key);
                            blessSmsServiceImpl.msgTypes.put(msgType, sended);
                        }
                        catch (Exception e) {
                            // A key whose suffix is not an integer is logged and skipped.
                            Logger.debug("IfBlessSMSImpl", "next loop : msgId = " + key);
                        }
                    }
                }
            }
            
            // find the hotMessages in cache
            boolean friendly = false; // whether the sent-messages type exists
            // Allocated only if type -1 is known, so sent messages are collected only when the
            // sent type was registered.
            ArrayList<HotMessage> sends = null; // null if there is no sent-messages type
            if (blessSmsServiceImpl.msgTypes != null && blessSmsServiceImpl.msgTypes.size() != 0)
            {
                Set<Integer> msgTypeSet = blessSmsServiceImpl.msgTypes.keySet();
                
                if (blessSmsServiceImpl.msgTypes.containsKey(-1)) {
                    // collect sent messages
                    sends = new ArrayList<HotMessage>();
                    friendly = true;
                }
                // Each real type loads its cached messages; types with nothing cached get no entry
                // in hotNumsByType.
                for (int msgTypeTmp : msgTypeSet) {
                    msgType = msgTypeTmp;
                    if (msgType != -1) {
                        ArrayList<HotMessage> tmpList = manager.getMessages(msgType);
                        if (tmpList == null || tmpList.size() == 0) {
                            continue;
                        }
                        if (blessSmsServiceImpl.hotNumsByType == null) blessSmsServiceImpl.hotNumsByType = new HashMap();
                        if (friendly && sends != null) {
                            // get all sended messages
                            for (HotMessage tm : tmpList) {
                                if (tm.level == BlessSmsServiceImpl.LEVEL_SENT) {
                                    if (sends == null) sends = new ArrayList<HotMessage>();
                                    sends.add(tm);
                                }
                            }
                        }
                        // A copy is stored, so messages appended later by handleType do not change
                        // the list returned by the cache manager.
                        ArrayList tmp = new ArrayList();
                        tmp.addAll(tmpList);
                        blessSmsServiceImpl.hotNumsByType.put(msgType, tmp);
                    }
                    
                }
                // An empty sent list is not stored, so queryMessage(-1) then reports no sent
                // messages.
                if (friendly && sends != null && sends.size() > 0) blessSmsServiceImpl.hotNumsByType.put(-1, sends);
            }
            
            // do the request
            if (interval >= (1000l*60*60*24) && !GlobalState.blessRequestRunning) {
                
                // set the locker GlobalState.blessRequestRunning
                GlobalState.blessRequestRunning = true;
                
                // clear the stored request states
                BlessSmsServiceImpl.requestStatus.clear();
                
                blessSmsServiceImpl.requesting = true;
                blessSmsServiceImpl.requestMsgTypes();
            } // if don't need request, then notify the listener to load the msgTypes
            else {
                blessSmsServiceImpl.notifyMsgTypes();
            }
        }
    }
}
