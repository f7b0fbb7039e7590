package com.huawei.hotalk.ui.message;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lorvitro.android.util.log.Logger;
import com.solnora.R;
import com.huawei.hotalk.iflayer.contact.ContactManagerImpl;
import com.huawei.hotalk.logic.contact.ContactOnlineStatusManager;
import com.huawei.hotalk.logic.model.RecordInfo;
import com.huawei.hotalk.logic.pinyin.ContactInfoManager;
import com.huawei.hotalk.util.CommonUtil;
import com.huawei.hotalk.util.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * Handler to deal with contacts's online status
 */
final class OnlineStatusHandler extends Handler
{
    private NewMessageActivity activity;
    
    /**
     * Constructor
     * @param newMessageActivity
     */
    OnlineStatusHandler(NewMessageActivity newMessageActivity)
    {
        activity = newMessageActivity;
    }
    
    /**
     * Check the online status of a contact list
     * @param phoneList
     */
    private void checkLastOnlineTime2(ArrayList<String> phoneList)
    {
        // Batch query for more than one user. Phones without a solnora id are left out of the
        // query, and contact info is requested for any id that has none cached.
        if(phoneList == null || phoneList.size() == 0)
        {
            Logger.log("NewMessageActivity","the param phoneList is null when call checkLastOnlineTime in msgFormulaHandler handleMessage.");
            return;
        }
        
        Logger.log("NewMessageActivity","call in checkLastOnlineTime(ArrayList<String> phoneList) and phoneList.size = " + phoneList.size());
        Context context = activity.getApplicationContext();
        
        
        ArrayList<String> solnoraIdList = new ArrayList<String>();
        for(String phone : phoneList)
        {
            if(phone == null || "".equals(phone.trim()))
            {
                continue;
            }
            String solnoraId = ContactInfoManager.getInstance(context).getPhoneBySolnoraId(phone);
            if(solnoraId == null || "".equals(solnoraId.trim()))
            {
                continue;
            }
            solnoraIdList.add(solnoraId);
            
            // find the contact display name 
            if(ContactInfoManager.getInstance(context).getContactByPhone(solnoraId) == null)
            {
                ContactManagerImpl.getInstance().addContact(solnoraId + "@" + "im.example");
            }
        }
    	// A result of 0 marks the query pending and adds every non-blank phone to usersInChecking,
    	// so later passes do not request them again. Any other result only clears the pending
    	// flag.
    	int result = ContactManagerImpl.getInstance().queryLastOnlineTimes(solnoraIdList);
        if(result == 0)
        {
            activity.onlineQueryPending = true;
            for(String phone : phoneList)
            {
                if(phone == null || "".equals(phone.trim()))
                {
                    continue;
                }
                String normalPhone = StringUtil.normalizeNumber(phone);
                activity.usersInChecking.add(normalPhone);
            }
        }
        else
        {
            activity.onlineQueryPending = false;
        }
    }
    
    /**
     * Message 2 first records a phone's solnora id. Then, for any message, every status-map entry
     * is given 1 or 2 in recipientStatus (the logs name these FORMULA_SMS and FORMULA_SOLNORA), and
     * users that need a server check are queried.
     */
    @Override
    public final void handleMessage(Message msg)
    {
        super.handleMessage(msg);
        if(msg == null)
        {
            return;
        }
        Logger.log("NewMessageActivity","receive message from MsgSendFormulaUtil. and formula = " + msg.what);
        switch(msg.what)
        {
            case 2:
            	Bundle bundle = msg.getData();
                if(bundle != null && !bundle.isEmpty())
                {
                    String telephoneNum = bundle.getString("telephoneNum");
                    telephoneNum = StringUtil.normalizeNumber(telephoneNum);
                    String solnoraId = bundle.getString("solnora_id");
                    solnoraId = StringUtil.formatSolnoraId(solnoraId);
                    activity.recipientNames.put(telephoneNum, solnoraId);
                }
                break;
        }
        
        // check which formula the activity need to use
    	final int OFFLINE_DAYS = activity.getResources().getInteger(R.integer.user_offline_days);
    	final int IN_TRUST_DAYS = activity.getResources().getInteger(R.integer.last_check_time_in_trust);
        
        ArrayList<String> checkUsers = new ArrayList<String>();
        Iterator<Map.Entry<String, Integer>> it = activity.recipientHelper.getFormulaMap().entrySet().iterator();
        while(it.hasNext())
        {
            Map.Entry<String, Integer> entry = it.next();
            String user = entry.getKey();
            if(user == null || "".equals(user.trim()))
            {
                Logger.log("NewMessageActivity","the phone is null or \"\" when deal with contact online time in msgFormulaHandler.");
                continue;
            }
            
            // Only formulaKey 2 means an enabler. Any other value goes straight to 1 with no
            // online check.
            int formulaKey = entry.getValue();
            // The caches and recipientStatus are keyed by the normalized number.
            String regularPhone = StringUtil.normalizeNumber(user);
            // the user has to send via sms when no enabler
            boolean hasEnabler = 2 == formulaKey;
            // if the enabler is false, init the formula to FORMULA_SMS and continue.
            if(!hasEnabler)
            {
                activity.recipientStatus.put(regularPhone, 1);
                continue;
            }
            
            // if has enabler, that means the formula is FORMULA_SOLNORA. but should check the user online time below
            if(activity.onlineUsers.contains(regularPhone))
            {
                activity.recipientStatus.put(regularPhone, 2);
                Logger.log("NewMessageActivity","the user "+ user + " has checked online or offline in "+OFFLINE_DAYS+" days, usersHaveCheckedOnlineOrIn2days.contains(regularPhone).");
                continue;
            }
            if(activity.offlineUsers.contains(regularPhone))
            {
                activity.recipientStatus.put(regularPhone, 1);
                Logger.log("NewMessageActivity","the user "+ user + " has checked offline over "+OFFLINE_DAYS+" days, usersHaveCheckedOfflineOver2days(regularPhone).");
                continue;
            }
            
            // Reached only when neither cached set holds the phone. onlineUsers is checked first,
            // so it wins for a phone that is in both.
            Logger.log("NewMessageActivity","check the user " + user + " last online status in local database.");
            RecordInfo recordInfo = ContactOnlineStatusManager.getInstance(activity.appContext5).getOnlineStatusByPhone(regularPhone);
            // there is no online info in local
            if(recordInfo == null)
            {
                // With no record the user is treated as 2 while a check is queued, unless one is
                // already in flight.
                Logger.log("NewMessageActivity","there is no online status info of user " + user + " in local database. Init the formula to " +
                        "MsgSendFormulaUtil.FORMULA_SOLNORA." );
                //add the user into list which will be sent to the IM server to check online status. 
                if(!activity.usersInChecking.contains(regularPhone))
                {
                    checkUsers.add(regularPhone);
                    Logger.log("NewMessageActivity","Send checking request.");
                }
                else
                {
                    Logger.log("NewMessageActivity","Had Sended checking request.");
                }
                
                activity.recipientStatus.put(regularPhone, 2);
            }
            else
            {
                // startTime decides the status and endTime decides how far it is trusted. Both
                // tests are strict: with OFFLINE_DAYS = 3, a user last online 2 days ago gets 2
                // and one last online 3 days ago gets 1.
                long dayFromLastOnline = CommonUtil.getDaysSince(recordInfo.startTime);
                long dayFromCheckOnline = CommonUtil.getDaysSince(recordInfo.endTime);
                if(dayFromLastOnline < OFFLINE_DAYS) // the user has online in OFFLINE_DAYS days.
                {
                    activity.onlineUsers.add(regularPhone);
                    activity.recipientStatus.put(regularPhone, 2);
                    Logger.log("NewMessageActivity","the user "+ user + " last online time from today is in "+OFFLINE_DAYS+" days, and init the formula to MsgSendFormulaUtil.FORMULA_SOLNORA.");
                }
                else
                {
                    Logger.log("NewMessageActivity","the user "+ user + " last online time from today is more than "+OFFLINE_DAYS+" days, and init the formula to MsgSendFormulaUtil.FORMULA_SMS.");
                    // A stale check is queued again and the user is not cached as offline, so the
                    // next pass reads the record again. A recent check caches the offline result.
                    boolean checkedInTrustDays = dayFromCheckOnline < IN_TRUST_DAYS;
                    if(!checkedInTrustDays)
                    {
                        Logger.log("NewMessageActivity","the user "+ user + " last check time from today is more than "+IN_TRUST_DAYS+" days.");
                        if(!activity.usersInChecking.contains(regularPhone))
                        {
                            checkUsers.add(regularPhone);
                            Logger.log("NewMessageActivity","Send checking request.");
                        }
                        else
                        {
                            Logger.log("NewMessageActivity","Had Sended checking request.");
                        }
                    }
                    else
                    {
                        activity.offlineUsers.add(regularPhone);
                    }
                    activity.recipientStatus.put(regularPhone, 1);
                }
            }
        }
        
        // Sent once the statuses for this pass are final, before any server query goes out.
        activity.uiHandler.sendEmptyMessage(121600);
        activity.uiHandler.sendEmptyMessage(121725);
        
        // One user goes through the single query with the full id, and more than one goes through
        // the batch call. A blank phone or a missing solnora id returns without touching
        // onlineQueryPending.
        int userInChecking = checkUsers.size();
        String phone;
        if(1 == userInChecking)
        {
            phone = checkUsers.get(0);
            if(phone == null || "".equals(phone.trim()))
            {
                Logger.log("NewMessageActivity","the param phone is null or \"\" when call checkLastOnlineTime in msgFormulaHandler handleMessage.");
                return;
            }
            String normalPhone = StringUtil.normalizeNumber(phone);
            String solnoraId = ContactInfoManager.getInstance(activity.getApplicationContext()).getPhoneBySolnoraId(normalPhone);
            if(solnoraId == null || "".equals(solnoraId.trim()))
            {
                return;
            }
            int result = ContactManagerImpl.getInstance().queryLastOnlineTime(solnoraId + "@" + "im.example");
            // onlineQueryPending reflects only the result of the most recent request.
            if(result  == 0)
            {
                activity.onlineQueryPending = true;
                activity.usersInChecking.add(normalPhone);
            }
            else
            {
            	activity.onlineQueryPending = false;
            }
            
            // find the contact display name 
            if(ContactInfoManager.getInstance(activity.appContext5).getContactByPhone(solnoraId) == null)
            {
                ContactManagerImpl.getInstance().addContact(solnoraId + "@" + "im.example");
            }
        } 
        else if(1 < userInChecking)
        {
            checkLastOnlineTime2(checkUsers);
        }
        return;
    }
}
