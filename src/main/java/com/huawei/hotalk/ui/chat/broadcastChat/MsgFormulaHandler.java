/*
 * Works out, for each contact in the formula map of activity.formulaHelper, whether a broadcast
 * goes by formula 2 or formula 1, and starts last-online queries for contacts whose local status
 * is missing or too old. handleMessage first records a phone-to-id pair from a message of type 2.
 * It then re-evaluates the whole map on every message, consulting the activity's onlineUsers and
 * offlineUsers caches before the ContactOnlineStatusManager record. Afterwards it notifies
 * uiHandler and sends either one query or a batch. onlineQueryPending and usersInChecking, shared
 * with the activity, record that a query is out so the same phone is not asked twice.
 */
package com.huawei.hotalk.ui.chat.broadcastChat;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lorvitro.android.util.log.Logger;
import com.solnora.R;
import com.huawei.hotalk.iflayer.contact.ContactManagerImpl;
import com.huawei.hotalk.logic.pinyin.ContactInfoManager;
import com.huawei.hotalk.logic.contact.ContactOnlineStatusManager;
import com.huawei.hotalk.logic.model.RecordInfo;
import com.huawei.hotalk.util.CommonUtil;
import com.huawei.hotalk.util.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Decides per contact whether a broadcast goes out as formula 2 or formula 1, storing the choice
 * in activity.userCheckStatus. It also asks the IM service for last-online times where local data is
 * missing or stale.
 */
final class MsgFormulaHandler extends Handler
{
  /**
   * Activity whose collections and flags this handler reads and fills.
   */
  private BroadcastChatActivity activity;

  MsgFormulaHandler(BroadcastChatActivity activity)
  {
    this.activity = activity;
  }

  /**
   * Batch path, used when two or more phones need checking. Phones without a solnora id are left
   * out of the query. On success they are still marked as sent with the rest, so they are not
   * asked for again.
   */
  private void checkLastOnlineTime(ArrayList<String> phoneList)
  {
    // A null list only logs. An empty list still reaches queryLastOnlineTimes, with an empty id
    // list.
    if (phoneList != null)
    {
      Context context = activity.getApplicationContext();
      ArrayList solnoraUserIdList = new ArrayList();
      Iterator phoneNum;
      String solnoraId;
      ContactInfoManager contactManager;
      for (phoneNum = phoneList.iterator(); phoneNum.hasNext();)
      {
        String phone = (String)phoneNum.next();
        if ((phone != null) && (!"".equals(phone.trim())))
        {
          // Blank phones are skipped. The id returned here is what gets queried, and a phone with
          // no id adds nothing to the query list.
          solnoraId = ContactInfoManager.getInstance(context).getPhoneBySolnoraId(phone);
          if ((solnoraId != null) && (!"".equals(solnoraId.trim())))
          {
            solnoraUserIdList.add(solnoraId);
            contactManager = ContactInfoManager.getInstance(context);
            // An id not yet known as a contact is added under the im.chat.example domain before
            // the query goes out.
            if (contactManager.getContactByPhone(solnoraId) == null)
            {
              ContactManagerImpl.getInstance().addContact(solnoraId + "@" + "im.chat.example");
            }
          }
        }
      }
      // A result of 0 is taken as accepted. Any other value clears onlineQueryPending and leaves
      // usersInChecking unchanged, so the same phones are picked up again on the next message.
      int result = ContactManagerImpl.getInstance().queryLastOnlineTimes(solnoraUserIdList);
      if (result == 0)
      {
        activity.onlineQueryPending = true;
        for (phoneNum = phoneList.iterator(); phoneNum.hasNext();)
        {
          String phone = (String)phoneNum.next();
          String phoneNum1;
          if ((phone != null) && (!"".equals(phone.trim())))
          {
            // Phones are normalized with toRegularPhone before going into usersInChecking,
            // matching the form handleMessage uses for its lookups.
            phoneNum1 = StringUtil.toRegularPhone(phone);
            activity.usersInChecking.add(phoneNum1);
          }
        }
      }
      else
      {
        activity.onlineQueryPending = false;
      }
    }
    else
    {
      Logger.debug("BroadcastChatActivity", "the param phoneList is null when call checkLastOnlineTime in msgFormulaHandler handleMessage.");
    }
  }

  @Override
  public final void handleMessage(Message msg)
  {
    super.handleMessage(msg);
    Context context = activity.getApplicationContext();
    Logger.debug("BroadcastChatActivity", "receive message from MsgSendFormulaUtil. and formula = " + msg.what);
    // Only a message of type 2 carries data. Every message, whatever its what value, then falls
    // through to the full re-evaluation below.
    switch (msg.what)
    {
      case 2:
        Bundle bundle = msg.getData();
        if ((bundle != null) && (!bundle.isEmpty()))
        {
          String phone = StringUtil.toRegularPhone(bundle.getString("telephoneNum"));
          String solnoraId = StringUtil.toSolnoraId(bundle.getString("solnora_id"));
          activity.userMap.put(phone, solnoraId);
        }
        break;
    }
    // Both thresholds are in days, come from integer resources, and are compared against values
    // from CommonUtil.getDaysSince.
    int maxOfflineDays = activity.getResources().getInteger(R.integer.user_offline_days);
    int maxLastCheckTimeInTrust = activity.getResources().getInteger(R.integer.last_check_time_in_trust);
    ArrayList<String> phoneList = new ArrayList();
    // Without formulaHelper, nothing is evaluated, uiHandler is not notified and no query is sent.
    if (activity.formulaHelper != null)
    {
      Set<Map.Entry<String, Integer>> contactOnlineCheckParamMap = activity.formulaHelper.getFormulaMap().entrySet();
      for (Map.Entry<String, Integer> entry : contactOnlineCheckParamMap)
      {
        String phone = entry.getKey();
        if ((phone != null) && (!"".equals(phone.trim())))
        {
          int param = entry.getValue().intValue();
          String phoneNum = StringUtil.toRegularPhone(phone);
          // formula 2 sends through Solnora, formula 1 through SMS
          if (2 == param)
          {
            // The two caches are checked first, so a contact that is already classified skips the
            // database. onlineUsers wins if a phone is in both.
            if (activity.onlineUsers.contains(phoneNum))
            {
              activity.userCheckStatus.put(phoneNum, 2);
              Logger.debug("BroadcastChatActivity", "the user " + phone + " has checked online or offline in " + maxOfflineDays + " days, usersHaveCheckedOnlineOrIn2days.contains(regularPhone)." );
            }
            else
            {
              if (activity.offlineUsers.contains(phoneNum))
              {
                activity.userCheckStatus.put(phoneNum, 1);
                Logger.debug("BroadcastChatActivity", "the user " + phone + " has checked offline over " + maxOfflineDays + " days, usersHaveCheckedOfflineOver2days(regularPhone).");
                continue;
              }
              Logger.debug("BroadcastChatActivity", "check the user " + phone + " last online status in local database.");
              RecordInfo userStatus = ContactOnlineStatusManager.getInstance(context).getOnlineStatusByPhone(phoneNum);
              // With no local record, the contact defaults to formula 2 and is queued for a query
              // unless a query for it is already out.
              if (userStatus == null)
              {
                Logger.debug("BroadcastChatActivity", "there is no online status info of user " + phone + " in local database." + " Init the formula to " + "MsgSendFormulaUtil.FORMULA_SOLNORA" + ".");
                if (!activity.usersInChecking.contains(phoneNum))
                {
                  phoneList.add(phoneNum);
                  Logger.debug("BroadcastChatActivity", "Send checking request.");
                }
                else
                {
                  Logger.debug("BroadcastChatActivity", "Had Sended checking request.");
                }
                activity.userCheckStatus.put(phoneNum, 2);
                continue;
              }
              // startTime serves as the last time online, and endTime as the last time the status
              // was checked.
              long lastOnlineTime = CommonUtil.getDaysSince(userStatus.startTime);
              long lastCheckTime = CommonUtil.getDaysSince(userStatus.endTime);
              // Example: with user_offline_days of 3 and a startTime two days ago, 2 < 3 marks the
              // contact online with formula 2; at five days it gets formula 1.
              boolean isMoreThanMaxDays = lastOnlineTime < maxOfflineDays;
              boolean isLastCheckTimeInTrust = lastCheckTime < maxLastCheckTimeInTrust;
              if (isMoreThanMaxDays)
              {
                activity.onlineUsers.add(phoneNum);
                activity.userCheckStatus.put(phoneNum, 2);
                Logger.debug("BroadcastChatActivity", "the user " + phone + " last online time from today is in " + maxOfflineDays + " days, and init the formula to " + "MsgSendFormulaUtil.FORMULA_SOLNORA" + ".");
              }
              else
              {
                Logger.debug("BroadcastChatActivity", "the user " + phone + " last online time from today is more than " + maxOfflineDays + " days, and init the formula to " + "MsgSendFormulaUtil.FORMULA_SMS" + ".");
                // An offline contact whose check is older than last_check_time_in_trust is
                // re-queried rather than cached, so a later answer can move it back to formula 2.
                // A recent check puts it in offlineUsers for later messages.
                if (!isLastCheckTimeInTrust)
                {
                  Logger.debug("BroadcastChatActivity", "the user " + phone + " last check time from today is more than " + maxLastCheckTimeInTrust + " days.");
                  if (!activity.usersInChecking.contains(phoneNum))
                  {
                    phoneList.add(phoneNum);
                    Logger.debug("BroadcastChatActivity", "Send checking request.");
                  }
                  else
                  {
                    Logger.debug("BroadcastChatActivity", "Had Sended checking request.");
                  }
                }
                else
                {
                  activity.offlineUsers.add(phoneNum);
                }
                activity.userCheckStatus.put(phoneNum, 1);
              }
            }
          }
          else
          {
            // Any param other than 2 goes straight to formula 1 without checking online status.
            activity.userCheckStatus.put(phoneNum, 1);
          }
        }
        else
        {
          Logger.debug("BroadcastChatActivity", "the phone is null or \"\" when deal with contact online time in msgFormulaHandler.");
        }
      }
      // The UI is told to refresh after userCheckStatus is filled and before any query is sent, so
      // it shows the provisional formulas.
      activity.uiHandler.sendEmptyMessage(121150);
      int checkCount = phoneList.size();
      // One phone uses the single-id query, two or more use the batch path, and none sends
      // nothing.
      if (1 == checkCount)
      {
        String phone = phoneList.get(0);
        if ((phone != null) && (!"".equals(phone.trim())))
        {
          Context context2 = activity.getApplicationContext();
          String regularPhone = StringUtil.toRegularPhone(phone);
          String solnoraId = ContactInfoManager.getInstance(context2).getPhoneBySolnoraId(regularPhone);
          if ((solnoraId != null) && (!"".equals(solnoraId.trim())))
          {
            // Here the missing contact is added after the query rather than before it, and
            // whatever the result.
            int ret = ContactManagerImpl.getInstance().queryLastOnlineTime(solnoraId + "@" + "im.chat.example");
            if (ret == 0)
            {
              // Success marks only this phone as being checked. Failure clears the pending flag,
              // so a later message retries the phone.
              activity.onlineQueryPending = true;
              activity.usersInChecking.add(regularPhone);
            }
            else
            {
              activity.onlineQueryPending = false;
            }
            ContactInfoManager alias = ContactInfoManager.getInstance(context2);
            if (alias.getContactByPhone(solnoraId) == null)
            {
              ContactManagerImpl.getInstance().addContact(solnoraId + "@" + "im.chat.example");
            }
          }
        }
        else {
          Logger.debug("BroadcastChatActivity", "the param phone is null or \"\" when call checkLastOnlineTime in msgFormulaHandler handleMessage.");
        }
      } else if (1 < checkCount) {
        checkLastOnlineTime(phoneList);
      }
    }
  }
}
