/*
 * Singleton that keeps the bless messages in memory, grouped by type id in hotNumsByType, and the
 * type names in msgTypes. Both are mirrored in the "BLESS_SMS" preferences and in the
 * SmsCacheManager disk cache. Network calls share one JsonHttpRequest through synchronized
 * methods. Their results come back as MessageState objects through handleState, which either
 * applies them in handleType or records the failure in the static requestStatus map. Type id -1 is
 * a locally built list of sent messages. Every change is pushed to the single listener.
 */
package com.huawei.hotalk.iflayer.bless.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.solnora.R;
import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.iflayer.bless.BlessSmsService;
import com.huawei.hotalk.iflayer.bless.BlessStateListener;
import com.huawei.hotalk.iflayer.bless.MessageState;
import com.huawei.hotalk.logic.model.HotMessage;
import com.huawei.hotalk.logic.request.JsonHttpRequest;
import com.huawei.hotalk.logic.smscache.SmsCacheManager;
import com.huawei.hotalk.settings.XmppConnectionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class BlessSmsServiceImpl implements BlessSmsService {
	
    static final String PREF_NAME_BLESS_SMS = "BLESS_SMS";
	static final String PREF_NAME_UPLOAD_HOT_NUM = "uploadHotNum";
	static final String PREF_KEY_TIME = "time";
	/**
	 * Followed by a type id, this key holds the last maxDate received for that type;
	 * requestNewMessages sends it back.
	 */
	private static final String MAX_DATE_KEY_PREFIX = "maxDate&";
	
	/**
	 * Values stored in requestStatus: "request" while a call is outstanding, "fail" once
	 * handleState saw it fail, which allows a retry.
	 */
	static final String REQUEST_STATE_REQUEST = "request";
	private static final String REQUEST_STATE_FAIL = "fail";
	
	// level of a message that has been sent
	static final int LEVEL_SENT = 1;
	
	/**
	 * Built eagerly; reset() nulls it so the next getInstance builds a fresh object.
	 */
	private static BlessSmsService instance = new BlessSmsServiceImpl();
	private BlessStateListener listener = null;
	
    /**
     * Keys are "requestName" for the type list and "requestSMS" or "requestHotNum" followed by a
     * type id, so at most one call per kind and type is outstanding.
     */
    static HashMap<String, String> requestStatus = new HashMap<String, String>();
    
    private JsonHttpRequest requester = null;
    /**
     * Integer type id mapped to an ArrayList of HotMessage; key -1 holds the sent messages.
     */
    HashMap hotNumsByType = new HashMap();
    HashMap msgTypes = new HashMap();
    Context context = null;
    /**
     * Set only for a full sync; when the type list then arrives, handleType starts
     * PendingRequestThread to fetch every type.
     */
    boolean requesting = false;
	private BlessSmsServiceImpl()
	{
		context = XmppConnectionManager.getInstance().getContext();
	}
	
	public static synchronized BlessSmsService getInstance()
	{
	    if (instance == null) instance = new BlessSmsServiceImpl();
	    return instance;
	}
	
	/**
	 * Applies a successful response: REQUEST_LIST_OK merges new messages into the type's list, and
	 * REQUEST_TYPE_OK replaces the set of known types.
	 */
	private void handleType(MessageState messageState) {
	    ArrayList hotMessages;
	    switch (messageState.getType()) {
	    case MessageState.STATE_REQUEST_LIST_OK:
	        hotMessages = messageState.getList();
	        // For example, msgId 3 with maxDate 1000 stores "1000" under "maxDate&3", so the next
	        // request for type 3 starts from there.
	        savePref(PREF_NAME_BLESS_SMS, MAX_DATE_KEY_PREFIX+messageState.getMsgId(), messageState.getMaxDate()+"");
	        
	        if (hotNumsByType == null) hotNumsByType = new HashMap();
	        ArrayList list = null;
	        // The existing list is reused, so new messages are appended to those already cached
	        // rather than replacing them.
	        if (hotNumsByType.containsKey(messageState.getMsgId()))
	        {
	            list = (ArrayList) hotNumsByType.get(messageState.getMsgId());
	        }
	        else
	        {
	            list = new ArrayList();
	            hotNumsByType.put(messageState.getMsgId(), list);
	        }
	        // With no new messages, the listener still receives the current list for the type,
	        // with its status reset.
	        if (hotMessages == null || hotMessages.size() == 0) {
                messageState.setList(list);
                messageState.resetStatus();
                if (listener != null) listener.onStateChanged(messageState);
	            return;
	        }
	        else {
	            
                list.addAll(hotMessages);
                messageState.setList(list);
                // Only the newly received messages are written to disk, on a background thread;
                // the cached ones are already stored.
                new Thread(new UploadListTask(this, hotMessages)).start();
                if (listener != null) listener.onStateChanged(messageState);
	        }
	        break;
	    case MessageState.STATE_REQUEST_TYPE_OK:
	        HashMap msgTypesMap = messageState.getMap();
            

            // An empty type map leaves the known types untouched instead of deactivating them all.
            if (msgTypesMap == null || msgTypesMap.size() == 0) {
                messageState.resetStatus();
                if (listener != null) listener.onStateChanged(messageState);
                return;
            }
	        
            if (msgTypes == null) msgTypes = new HashMap();
            
            // remove the deactivated msgTypes
            boolean containsSended = false;
	      
	        // Each known type missing from the new map is dropped from memory, from the
	        // preferences and from the disk cache. Type -1 is only noted here so it can be put
	        // back after the clear.
	        for (Integer i : (Set<Integer>)msgTypes.keySet())
	        {
	            if (i == -1) {
	                containsSended = true;
	                continue;
	            }
	            if (!msgTypesMap.containsKey(i))
	            {
	                hotNumsByType.remove(i);
	                SharedPreferences prefs = context.getSharedPreferences(PREF_NAME_BLESS_SMS, Context.MODE_PRIVATE);
	                String key = "msgType&"+i;
	                if (prefs != null) {
	                    prefs.edit().remove(key).commit();
	                }
	                SmsCacheManager.getInstance(context).deleteMessagesByType(i);
	            }
	        }
	        // Rebuilt in this order: the sent type with its localized name first, then the
	        // received types, so received names overwrite any stored ones. Every name is then
	        // saved again.
	        msgTypes.clear();
	        if (containsSended)
	        {
	            String sended = context.getString(R.string.sended_sms);
	            msgTypes.put(-1, sended);
	        }
	        msgTypes.putAll(msgTypesMap);
	        for (Integer tmp : (Set<Integer>)msgTypes.keySet()) {
	            savePref(PREF_NAME_BLESS_SMS, "msgType&"+tmp, (String) msgTypes.get(tmp));
	        }
	        messageState.setMap(msgTypes);
	        if (listener != null) listener.onStateChanged(messageState);
	        // Per-type requests follow only a full sync; types fetched through
	        // requestMsgTypesAsync stop here.
	        if (requesting) {
	           new PendingRequestThread(this).start();
	        }
	        
	        break;
        default:
            break;
	    }
	}
	
	/**
	 * Returns every entry of the named preference file, or null if it cannot be opened.
	 */
	final Map readPrefs(String prefName) {
        SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        if (prefs != null) {
            return prefs.getAll();
        }
        return null;
    }


	@Override
	public final int queryMessage(int msgId) {
		if (hotNumsByType == null) hotNumsByType = new HashMap();
		MessageState msgState = new MessageState();
		
		msgState.setMsgId(msgId);
        if (hotNumsByType.containsKey(msgId))
        {
            msgState.setState(MessageState.STATE_PENDING);
            if (msgId == -1)
            {
                msgState.setType(MessageState.STATE_UPDATE_SENT);
            }
            else
            {
                msgState.setType(MessageState.STATE_REQUEST_LIST_OK);
            }
            msgState.setList((ArrayList)hotNumsByType.get(msgId));
            
        } else {
            if (msgId == -1) { // applications tries to load the sent messages, but there is none
                msgState.setType(MessageState.STATE_UPDATE_SENT);
            }
            else {
            
                msgState.setState(MessageState.STATE_SMS_EMPTY);
            }
            
        }
        int ret = -1;
        if (listener != null) {
            listener.onStateChanged(msgState);
            ret = 1;
        }
        
        return ret;
    }


    @Override
    public final int setListener(BlessStateListener listener2) {
        // A null listener is rejected and the current listener stays in place.
        if (listener2 == null) return MessageState.ERR_NULL_LISTENER;
        listener = listener2;
        return MessageState.ERR_SETTINGS_OK;
    }
    
    /**
     * A missing key yields "0", which callers parse as a timestamp or maxDate of zero, meaning
     * never set.
     */
    public final String getPref(String prefName, String key)
    {
        SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            return prefs.getString(key, "0");
        }
        return "";
    }


    @Override
    public final void handleState(MessageState messageState) {
        // Pending states carry data and go to handleType; states 1, 2, 4 and 12 mark a failed
        // request.
        switch (messageState.getState())
        {
        case MessageState.STATE_PENDING:
            handleType(messageState);
            break;
        
        // error states
        case 1:
        case 2:
        case 4:
        case 12:
            // The failed request is found by checking, in order, for a "requestSMS" entry, then
            // "requestName", then "requestHotNum" for this msgId. Marking it "fail" lets
            // requestMsgTypes or PendingRequestThread send it again. If the type list failed while
            // types are still cached, the listener gets those cached types instead of the error.
            boolean notified = false;
            if (requestStatus.containsKey("requestSMS" + messageState.getMsgId())) {
                requestStatus.put("requestSMS" + messageState.getMsgId(), REQUEST_STATE_FAIL);
            }
            else {
                if (requestStatus.containsKey("requestName")) {
                    requestStatus.put("requestName", REQUEST_STATE_FAIL);
                    if (msgTypes != null && msgTypes.size() > 0) {
                        notifyMsgTypes();
                        notified = true;
                    }
                }
                else {
                    if (requestStatus.containsKey("requestHotNum" + messageState.getMsgId())) {
                        requestStatus.put("requestHotNum" + messageState.getMsgId(), REQUEST_STATE_FAIL);
                    }
                }
            }
            // Releases the sync lock so a later InitSyncTask can start a new full request.
            GlobalState.blessRequestRunning = false;
            requesting = false;
            if (!notified && listener != null) listener.onStateChanged(messageState);
            break;
        
        default:
            break;
        }
        
        
    }


    @Override
    public final void addHotNum(HotMessage hotMsg, int hot) {
        if (hotMsg == null) return;
        hotMsg.hotNum+=hot;
        /**
         * Update the local copy of the hotMsg
         */
        SmsCacheManager smsCacheMg = SmsCacheManager.getInstance(context);
        smsCacheMg.saveMessage(hotMsg);
        
        // update local hotsms hotNum
        int local = 0;
        String localHot = getPref(PREF_NAME_UPLOAD_HOT_NUM, hotMsg.msgId + "");
        // getPref returns "0" for a message not yet counted, so the first call starts from 0.
        if (localHot != null) local = Integer.parseInt(localHot);
        local += hot;
        savePref(PREF_NAME_UPLOAD_HOT_NUM, hotMsg.msgId+"", local+"");

        Logger.debug("IfBlessSMSImpl", " msgId =  " +hotMsg.msgId + " local hotNum :  " + hotMsg.hotNum);

        Thread uploadHotNumThread = new Thread(new UploadHotNumTask(this));
        uploadHotNumThread.start();
    }


    
    /**
     * Asks for messages of one type newer than the stored maxDate; with none stored, maxDate is 0.
     */
    public final synchronized void requestNewMessages(String msgType) {
        if (requester == null) requester = new JsonHttpRequest();
        requester.reset();
        long maxDate = Long.parseLong(getPref(PREF_NAME_BLESS_SMS, MAX_DATE_KEY_PREFIX+msgType));

        requester.setLastMsgDate(maxDate);
        requester.resetPNum();
        requester.setUrl("http://m.blessing.example/g/msg");
        requester.setMsgType(msgType);
        requester.buildBody();
        requester.send();
    }


    public final void savePref(String prefName, String key, String value) {
        SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        if (prefs != null) {
            // commit() writes synchronously, so readers on other threads see the value as soon as
            // this returns.
            prefs.edit().putString(key, value).commit();
        }
    }


    @Override
    public final void updateHotNums(String msgType, HashMap mapUpdatedHotNum) {
        if (mapUpdatedHotNum == null || mapUpdatedHotNum.size() == 0) return;
        int type = -2;
        if (msgType != null) {
            type = Integer.parseInt(msgType);
        }
        if (hotNumsByType != null && hotNumsByType.containsKey(type)) {
            ArrayList list = (ArrayList) hotNumsByType.get(type);
            int size = list.size();
            for (int i = 0; i < size; i++ ) {
                HotMessage tmpMsg = (HotMessage) list.get(i);
                if (mapUpdatedHotNum.containsKey(tmpMsg.msgId)) {
                    tmpMsg.hotNum = (Integer) mapUpdatedHotNum.get(tmpMsg.msgId);
                }
            }
        }
        
        SmsCacheManager.getInstance(context).updateHotNums(mapUpdatedHotNum);
        
    }


    @Override
    public final boolean addSentMessage(HotMessage hotMsg) {
        if (hotMsg == null) return false;
        ArrayList listSends = null;
        if (hotNumsByType.containsKey(-1)) {
            listSends = (ArrayList) hotNumsByType.get(-1);
            Iterator it = listSends.iterator();
            while (it.hasNext()) {
                HotMessage tmp = (HotMessage) it.next();
                if (tmp.msgId == hotMsg.msgId) return true; // the message is already in the sent list
            }
                
        } else {
            listSends = new ArrayList();
            
            // register the sent-messages type locally
            savePref(PREF_NAME_BLESS_SMS, "msgType&-1", context.getString(R.string.sended_sms));
            msgTypes.put(-1, context.getString(R.string.sended_sms));
            if (listener != null) {
                MessageState messageState = new MessageState();
                messageState.setState(MessageState.STATE_PENDING);
                messageState.setType(MessageState.STATE_REQUEST_TYPE_OK);
                messageState.setMap(msgTypes);
                listener.onStateChanged(messageState);
            }
        }
        listSends.add(hotMsg);
        hotNumsByType.put(-1, listSends);
        
        // The message is saved with LEVEL_SENT so that InitSyncTask can rebuild the sent list from
        // the disk cache on the next start.
        if (hotMsg.level != LEVEL_SENT) {
            hotMsg.level = LEVEL_SENT;
            SmsCacheManager.getInstance(context).saveMessage(hotMsg);
        }
        
        if (listener != null) {
            MessageState messageState = new MessageState();
            messageState.setState(MessageState.STATE_PENDING);
            messageState.setType(MessageState.STATE_UPDATE_SENT);
            messageState.setList(listSends);
            messageState.setMsgId(-1);
            listener.onStateChanged(messageState);

       }
        return false;
    }


    @Override
    public final int refreshMessage(int msgType) {
        savePref(PREF_NAME_BLESS_SMS, PREF_KEY_TIME, System.currentTimeMillis()+"");
        requestNewMessages("" + msgType);
        return 0;
    }


    @Override
    public final void startSync() {
        Thread initSyncThread = new Thread(new InitSyncTask(this));
        initSyncThread.start();
    }


    @Override
    public final void deleteMessage(HotMessage hotMsg) {
        if (hotNumsByType != null && hotNumsByType.containsKey(hotMsg.msgType)) {
            ArrayList listMsg = (ArrayList) hotNumsByType.get(hotMsg.msgType);
            int size = listMsg.size();
            int index = -1;
            for (int i = 0; i < size; i++) {
                if (((HotMessage)listMsg.get(i)).msgId == hotMsg.msgId) index = i;
            }
            if (index != -1) listMsg.remove(listMsg.get(index));
        }
        SmsCacheManager.getInstance(context).deleteMessage(hotMsg);
    }


    /**
     * Requests the current hot numbers for one type; the empty ID list is sent as given.
     */
    public final synchronized void requestHotMsg(String msgType) {
        if (requester == null) requester = new JsonHttpRequest();
        requester.reset();
        requester.setUrl("http://m.blessing.example/g/hotmsg");
        requester.setMsgType(msgType);
        requester.setMsgIDs("");
        requester.buildBody();
        requester.send();
    }


    @Override
    public final void clearListener() {
        listener = null;
    }


    /**
     * Sends the current type map, or an empty one, to the listener as a REQUEST_TYPE_OK result.
     * Returns 1 if a listener got it, 0 otherwise.
     */
    public final int notifyMsgTypes() {
        if (msgTypes == null) msgTypes = new HashMap();
        MessageState messageState = new MessageState();
        messageState.setState(MessageState.STATE_PENDING);
        messageState.setType(MessageState.STATE_REQUEST_TYPE_OK);
        messageState.setMap(msgTypes);
        int ret = 0;
        if (listener != null) {
            listener.onStateChanged(messageState);
            ret = 1;
        }
        return ret;
    }
    /**
     * Sends only when no type request is recorded or the last one failed, so an outstanding
     * "request" blocks duplicates. The == test holds because the stored value is always the
     * interned literal "fail".
     */
    public final synchronized void requestMsgTypes() {
        if (requester == null) requester = new JsonHttpRequest();
        requester.reset();
        requester.setUrl("http://m.blessing.example/g/msgtype");
        if (requestStatus.containsKey("requestName")) {
            if (requestStatus.get("requestName") == "fail") {
                requestStatus.put("requestName", REQUEST_STATE_REQUEST);
                requester.send();
            }
        }
        else {
            requestStatus.put("requestName", REQUEST_STATE_REQUEST);
            requester.send();
        }
    }


    /**
     * Puts one entry per numeric key in "uploadHotNum" into a batch and sends it; keys that fail
     * to parse are logged and skipped. The counters stay stored until deleteUploadRecords clears
     * them.
     */
    public final synchronized void uploadHotNums() {
        if (requester == null) requester = new JsonHttpRequest();
        requester.reset();
        requester.setUrl("http://m.blessing.example/rp/hotmsg");
        requester.cancel();
        Map prefs = readPrefs(PREF_NAME_UPLOAD_HOT_NUM);
        if (prefs != null)
        {
            Set keys = prefs.keySet();
            for (String key : (Set<String>)keys)
            {
                int nMsgId;
                try {
                    nMsgId = Integer.parseInt(key);
                    requester.setMsgID(nMsgId);
                    requester.setHotNum(Long.parseLong((String) prefs.get(nMsgId+"")));
                    requester.buildBody();
                    requester.addToBatch();
                } catch (NumberFormatException e) {
                    Logger.debug("IfBlessSMSImpl", "next loop : msgId = " + key);
                }
            }
            // Sends whenever the file has any keys, even if every key was skipped.
            if (keys.size() > 0) requester.send();
        }
    }


    @Override
    public final int requestMsgTypesAsync() {
        Thread msgTypeThread = new Thread(new MsgTypeRequestTask(this));
        msgTypeThread.start();
        return 0;
    }


    @Override
    public final void deleteUploadRecords() {
        clearPrefs(PREF_NAME_UPLOAD_HOT_NUM);
        Logger.debug("IfBlessSMSImpl", " delete all local hotNum");
    }
    @Override
    public final void reset() {
        SmsCacheManager.getInstance(context).reset();
        requesting = false;
        GlobalState.blessRequestRunning = false;
        listener = null;
        instance = null;
        hotNumsByType = null;
        msgTypes = null;
        requester = null;
        
        clearPrefs(PREF_NAME_BLESS_SMS);
        requestStatus.clear();
    }


    /**
     * Returns commit()'s result, or false when the file cannot be opened.
     */
    final boolean clearPrefs(String prefName) {
        SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        if (prefs != null) {
            return prefs.edit().clear().commit();
        }
        return false;
    }

}
