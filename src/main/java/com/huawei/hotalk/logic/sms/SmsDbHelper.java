/*
 * Reads and writes the platform SMS and MMS content providers: conversation lists with unread
 * totals, the messages of one thread, single messages, inserts into a folder, deletions, and read,
 * seen or type updates. Most public methods hold the static lock while they touch a provider, so
 * calls from all instances run one at a time; getConversations and the address-cache loader run
 * without it. getConversations first loads two caches from the canonical-address table and uses
 * the id-to-address one to turn each thread's recipient ids into addresses. toThreadIds reads the
 * other cache, so it finds nothing until getConversations has filled it; the id strings it returns
 * are what getThreadIdForRecipients sorts and joins to find the matching thread. Where a method
 * catches a failure, it prints it and returns -1, 0, null or an empty list instead of throwing.
 */
package com.huawei.hotalk.logic.sms;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.lorvitro.android.util.log.Logger;
import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.logic.contact.LocalContactCache;
import com.huawei.hotalk.logic.model.ContactItem;
import com.huawei.hotalk.logic.model.ContactRecord;
import com.huawei.hotalk.logic.model.SmsRecord;
import com.huawei.hotalk.logic.pinyin.ContactInfoManager;
import com.huawei.hotalk.util.CommonUtil;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

public final class SmsDbHelper
{
  /**
   * Static, so every SmsDbHelper instance serializes on the same monitor. Java monitors are
   * reentrant, which lets locked methods call lookupAddresses or nest a second synchronized block
   * on it without deadlocking.
   */
  private static Object lock = new Object();
  /**
   * Source of every ContentResolver call. Only insertSms checks it for null; the other methods
   * assume the constructor got a usable context.
   */
  private Context context;
  /**
   * Canonical address id, as a decimal string such as "7", mapped to the trimmed address. It stays
   * null until loadAddressCache finds at least one row, and keeps its old contents when a later
   * load finds none.
   */
  private HashMap idToAddress = null;
  /**
   * Key from CommonUtil.extractLastFiveDigits mapped to a list of StorageHolder entries, each
   * pairing an address (name) with its canonical id (index). Several ids can share a key, and a
   * bucket is then searched with PhoneNumberUtils.compare.
   */
  private HashMap addressToEntries = null;
  
  public SmsDbHelper(Context paramContext)
  {
    this.context = paramContext;
  }
  
  /**
   * Returns the canonical address id (not a conversation id) cached for a number, or -1. It
   * narrows the search to the bucket for the number's key and returns the first entry that
   * PhoneNumberUtils.compare treats as the same number, so differently formatted forms of one
   * number resolve to the same id.
   */
  private int findThreadIdByAddress(String paramString)
  {
    String suffix = CommonUtil.extractLastFiveDigits(paramString);
    int addressId = -1;
    ArrayList bucket = null;
    // Before loadAddressCache has run this map is null; bucket then stays null and the method
    // falls through to return -1.
    if (addressToEntries != null) {
      bucket = (ArrayList)addressToEntries.get(suffix);
    }
    if (bucket != null)
    {
      Iterator localIterator = bucket.iterator();
      for (;;)
      {
        // Running off the end of a non-empty bucket without a match also yields -1.
        if (!localIterator.hasNext()) {
          return -1;
        }
        StorageHolder localStorageHolder = (StorageHolder)localIterator.next();
        if (PhoneNumberUtils.compare(localStorageHolder.name, paramString))
        {
          addressId = localStorageHolder.index;
          break;
        }
      }
    }
    return addressId;
  }
  
  /**
   * Copies one row into an SmsRecord, so the cursor must already sit on a row that has all nine
   * columns. Callers query with a null projection, which returns every column.
   */
  private static SmsRecord readSms(Cursor paramCursor)
  {
    SmsRecord localSmsRecord = new SmsRecord();
    localSmsRecord.index = paramCursor.getInt(paramCursor.getColumnIndex("_id"));
    localSmsRecord.name = paramCursor.getString(paramCursor.getColumnIndex("address"));
    // The record's fields are reused under their own names: width holds thread_id, size the date,
    // duration the read flag, codec the status, kind the type and height the person column.
    localSmsRecord.width = paramCursor.getInt(paramCursor.getColumnIndex("thread_id"));
    localSmsRecord.source = paramCursor.getString(paramCursor.getColumnIndex("body"));
    localSmsRecord.size = paramCursor.getLong(paramCursor.getColumnIndex("date"));
    localSmsRecord.duration = paramCursor.getInt(paramCursor.getColumnIndex("read"));
    localSmsRecord.codec = paramCursor.getInt(paramCursor.getColumnIndex("status"));
    localSmsRecord.kind = paramCursor.getInt(paramCursor.getColumnIndex("type"));
    localSmsRecord.height = paramCursor.getInt(paramCursor.getColumnIndex("person"));
    return localSmsRecord;
  }
  
  /**
   * Turns canonical address ids into addresses, each passed through CommonUtil.stripMobileNumber.
   * Results follow ascending _id rather than the input order, and ids with no row are simply
   * absent, so the list can be shorter than the input. Null or empty input returns an empty list
   * without querying.
   */
  private ArrayList lookupAddresses(String[] paramArrayOfString)
  {
    Cursor localCursor = null;
    ArrayList addresses = new ArrayList();
    if ((paramArrayOfString != null) && (paramArrayOfString.length > 0))
    {
      synchronized (lock)
      {
        try
        {
          // Builds an OR selection from the raw id strings; for ids "3" and "7" it reads "_id = 3
          // or _id= 7".
          StringBuffer localStringBuffer = new StringBuffer();
          localStringBuffer.append("_id = ");
          int index = 0;
          while (index < paramArrayOfString.length)
          {
            if (index != 0) {
              localStringBuffer.append(" or _id= ");
            }
            localStringBuffer.append(paramArrayOfString[index]);
            index = index + 1;
          }
          Uri localUri = Uri.parse(GlobalState.canonicalAddressesUri);
          String[] arrayOfString = new String[2];
          arrayOfString[0] = "_id";
          arrayOfString[1] = "address";
          localCursor = context.getContentResolver().query(localUri, arrayOfString, localStringBuffer.toString(), null, "_id asc");
          if ((localCursor != null) && (localCursor.getCount() > 0))
          {
            localCursor.moveToFirst();
            do
            {
              // One address is added per returned row; positions do not line up with the caller's
              // id array.
              addresses.add(CommonUtil.stripMobileNumber(context, localCursor.getString(localCursor.getColumnIndex("address"))));
            }
            while (localCursor.moveToNext());
          }
        }
        catch (SQLException localSQLException)
        {
          localSQLException.printStackTrace();
        }
        finally
        {
          if (localCursor != null)
            localCursor.close();
        }
      }
    }
    return addresses;
  }

  /**
   * Rebuilds both caches from every canonical-address row in ascending _id order and returns
   * idToAddress. The maps are replaced only when the table has rows; if it is empty or the query
   * fails, the previous maps, or null, are returned unchanged.
   */
  private HashMap loadAddressCache()
  {
    Cursor localCursor = null;
    try
    {
      Uri localUri = Uri.parse(GlobalState.canonicalAddressesUri);
      localCursor = context.getContentResolver().query(localUri, null, null, null, "_id asc");
      if ((localCursor != null) && (localCursor.getCount() > 0))
      {
        // addressToEntries is also replaced, so entries from an earlier load never mix with this
        // one.
        idToAddress = null;
        idToAddress = new HashMap();
        addressToEntries = new HashMap();
        localCursor.moveToFirst();
        do
        {
          int addressId = localCursor.getInt(localCursor.getColumnIndex("_id"));
          String str = localCursor.getString(localCursor.getColumnIndex("address")).trim();
          // Longer addresses are cut to their last 11 digits when those digits are a known contact
          if (str.length() > 11)
          {
            // For example, "0012345678901" (13 characters) is tested as "12345678901". The cut is
            // kept only if a local or remote contact, or a Solnora id, knows those 11 digits.
            String address = str.substring(str.length() - 11);
            ContactRecord localContactRecord = LocalContactCache.getInstance(context).findContactOrRemote(address);
            String phoneBySolnoraId = ContactInfoManager.getInstance(context).getPhoneBySolnoraId(address);
            if ((localContactRecord != null) || (phoneBySolnoraId != null))
            {
              str = str.substring(str.length() - 11);
            }
          }
          String suffix = CommonUtil.extractLastFiveDigits(str);
          // Addresses that share a key go into one bucket; a new key starts a one-entry list.
          if (addressToEntries.containsKey(suffix))
          {
            ArrayList localArrayList = (ArrayList)addressToEntries.get(suffix);
            Iterator localIterator = localArrayList.iterator();
            int duplicate = 0;
            while (localIterator.hasNext())
            {
              // Loose matching means two canonical rows for the same number written differently
              // count as duplicates, and the one with the lower _id stays in the bucket.
              if (PhoneNumberUtils.compare(((StorageHolder)localIterator.next()).name, str))
              {
                duplicate = 1;
                break;
              }
            }
            // A duplicate is left out of the bucket only; the id-to-address map below still
            // records it, so recipient ids of either row resolve to an address.
            if (duplicate == 0)
            {
              StorageHolder tempStorageHolder = new StorageHolder(this);
              tempStorageHolder.name = str;
              tempStorageHolder.index = addressId;
              localArrayList.add(tempStorageHolder);
            }
          }
          else
          {
            ArrayList localArrayList = new ArrayList();
            StorageHolder tempStorageHolder = new StorageHolder(this);
            tempStorageHolder.name = str;
            tempStorageHolder.index = addressId;
            localArrayList.add(tempStorageHolder);
            addressToEntries.put(suffix, localArrayList);
          }
          // Keys are built with "" + id so they match the space-separated tokens split from a
          // conversation's recipient_ids.
          idToAddress.put("" + addressId, str);
        }
        while (localCursor.moveToNext());
      }
    }
    catch (SQLException localSQLException)
    {
      localSQLException.printStackTrace();
    }
    finally
    {
      if (localCursor != null)
        localCursor.close();
    }
    // Can be null when no load has ever found a row.
    return idToAddress;
  }

  /**
   * Counts unread incoming SMS (type 1, read 0) in one thread with a count(_id) projection, so the
   * result is the single value in column 0. Returns 0 when nothing comes back or the query fails.
   */
  private int countUnreadSms(int threadId)
  {
    Cursor localCursor = null;
    int count = 0;
    try
    {
      Uri localUri = Uri.parse(GlobalState.smsUri);
      String[] arrayOfString = new String[1];
      arrayOfString[0] = "count(_id)";
      localCursor = context.getContentResolver().query(localUri, arrayOfString, "thread_id = " + threadId + " and type = 1 and read=0", null, "date desc");
      if ((localCursor != null) && (localCursor.getCount() > 0))
      {
        localCursor.moveToFirst();
        count = localCursor.getInt(0);
      }
    }
    catch (SQLException localSQLException)
    {
      localSQLException.printStackTrace();
      count = 0;
    }
    finally
    {
      if (localCursor != null)
        localCursor.close();
    }
    return count;
  }

  /**
   * Counts unread MMS in one thread's inbox (msg_box 1), leaving out rows whose m_type is 134 or
   * 136. Returns 0 on an empty result or an SQLException.
   */
  private int countUnreadMms(int threadId)
  {
    Cursor localCursor = null;
    int count = 0;
    try
    {
      Uri localUri = Uri.parse(GlobalState.mmsUri);
      String[] arrayOfString = new String[1];
      arrayOfString[0] = "count(_id)";
      localCursor = context.getContentResolver().query(localUri, arrayOfString, "thread_id = " + threadId + " and msg_box = 1 and read=0 and m_type != 134 and m_type != 136", null, "date desc");
      if ((localCursor != null) && (localCursor.getCount() > 0))
      {
        localCursor.moveToFirst();
        count = localCursor.getInt(0);
      }
    }
    catch (SQLException localSQLException)
    {
      localSQLException.printStackTrace();
      count = 0;
    }
    finally
    {
      if (localCursor != null)
        localCursor.close();
    }
    return count;
  }

  /**
   * Updates the row at uri and returns how many rows changed, or -1 when uri is null or the update
   * throws. The type value is written only when it is not -1.
   */
  public final int updateSmsType(Uri uri, int type)
  {
    String localObject = null;
    synchronized (lock)
    {
      int updatedCount = -1;
      if (uri != null)
      {
        ContentValues localContentValues = new ContentValues();
        if (!TextUtils.isEmpty(localObject)) {
          localContentValues.put("thread_id", localObject);
        }
        if (!TextUtils.isEmpty(localObject)) {
          localContentValues.put("address", localObject);
        }
        if (!TextUtils.isEmpty(localObject))
          localContentValues.put("body", localObject);
        if (type != -1)
          localContentValues.put("type", Integer.valueOf(type));
        if (-1L != -1L)
          localContentValues.put("date", Long.valueOf(-1L));
        try
        {
          ContentResolver localContentResolver = context.getContentResolver();
          // Any exception from the provider is caught here, not just SQLException, so callers only
          // ever see the -1 result.
          updatedCount = localContentResolver.update(uri, localContentValues, null, null);
        }
        catch (Exception localException)
        {
          localException.printStackTrace();
        }
      }
      return updatedCount;
    }
  }

  /**
   * Finds the conversation whose recipient_ids equals the given canonical address ids, as produced
   * by toThreadIds. The list is sorted in place, so the caller's list comes back reordered.
   * Returns -1 for null or empty input, a failed sort, no matching conversation or an
   * SQLException.
   */
  public final int getThreadIdForRecipients(ArrayList recipientIds)
  {
    Cursor tempCursor = null;
    int threadId = -1;
    if (recipientIds != null)
    {
      int recipientCount = recipientIds.size();
      try
      {
        // Sorting makes the lookup independent of the order the caller listed the ids in; any
        // exception from the comparator aborts with -1.
        NumericStringComparator localNumericStringComparator = new NumericStringComparator(this);
        if ((recipientIds != null) && (recipientIds.size() != 0))
          Collections.sort(recipientIds, localNumericStringComparator);
      }
      catch (NumberFormatException localNumberFormatException)
      {
        localNumberFormatException.printStackTrace();
        return threadId;
      }
      catch (Exception localException)
      {
        localException.printStackTrace();
        return threadId;
      }
      StringBuffer localStringBuffer = new StringBuffer();
      // An empty list gets here after the sort and returns -1 before any query.
      if ((recipientIds == null) || (recipientIds.size() <= 0))
        return -1;
      // Builds an exact string match; ids "3" and "7" in that sorted order give recipient_ids ='3
      // 7', so a conversation with any extra or missing recipient does not match.
      localStringBuffer.append("recipient_ids ='");
      int k = 0;
      while (k < recipientCount)
      {
        if (k > 0)
          localStringBuffer.append(" ");
        localStringBuffer.append((String)recipientIds.get(k));
        k++;
      }
      localStringBuffer.append("'");
      synchronized (lock)
      {
        try
        {
          Uri localUri = Uri.parse(GlobalState.conversationsUri);
          String[] arrayOfString = new String[2];
          arrayOfString[0] = "_id";
          arrayOfString[1] = "recipient_ids";
          // If several rows match, only the first one's _id is used.
          tempCursor = context.getContentResolver().query(localUri, arrayOfString, localStringBuffer.toString(), null, null);
          if ((tempCursor != null) && (tempCursor.getCount() > 0))
          {
            tempCursor.moveToFirst();
            threadId = tempCursor.getInt(tempCursor.getColumnIndex("_id"));
          }
          else
          {
            threadId = -1;
          }
        }
        catch (SQLException localSQLException)
        {
          localSQLException.printStackTrace();
          threadId = -1;
        }
        finally
        {
          if (tempCursor != null)
            tempCursor.close();
        }
      }
    }
    return threadId;
  }

  /**
   * Inserts a message into the folder URI chosen by type and returns the new row's URI. Returns
   * null without touching the provider when context is null, address or body is empty, or type
   * maps to no folder. Provider exceptions are not caught here.
   */
  public final Uri insertSms(String threadId, String address, String body, int type, long date)
  {
    Uri insertedUri = null;
    synchronized (lock)
    {
      if ((context != null) && (!TextUtils.isEmpty(address)) && (!TextUtils.isEmpty(body)))
      {
        String folder;
        // Mapping: 1 inbox, 2 sent, 3 draft, 5 failed, 6 queued; any other type, such as 4, leaves
        // folder null.
        if (type == 1)
          folder = "inbox";
        else if (type == 2)
          folder = "sent";
        else if (type == 5)
          folder = "failed";
        else if (type == 6)
          folder = "queued";
        else if (type == 3)
          folder = "draft";
        else
          folder = null;
        if (folder != null)
        {
          String str2 = "content://sms/";
          Uri localUri1 = Uri.parse(str2 + folder);
          ContentValues localContentValues = new ContentValues();
          if (threadId != null)
            localContentValues.put("thread_id", threadId);
          localContentValues.put("address", address);
          localContentValues.put("date", Long.valueOf(date));
          localContentValues.put("body", body);
          ContentResolver localContentResolver = context.getContentResolver();
          insertedUri = localContentResolver.insert(localUri1, localContentValues);
        }
      }
      return insertedUri;
    }
  }

  /**
   * Returns the newest incoming SMS whose body contains the login_verify_code_sms string resource,
   * or null if none matches or the query fails.
   */
  public final SmsRecord getLatestVerifyCodeSms()
  {
    Cursor localCursor = null;
    synchronized (lock)
    {
      try
      {
        Uri localUri = Uri.parse(GlobalState.smsUri);
        String selection = "type = 1 and body like '%" + context.getString(R.string.login_verify_code_sms) + "%'";
        // "limit 1" is appended to the sort order, so the provider returns only the row with the
        // highest _id; that row counts as the latest.
        localCursor = context.getContentResolver().query(localUri, null, selection, null, "_id desc limit 1");
        if ((localCursor != null) && (localCursor.getCount() != 0))
        {
          localCursor.moveToFirst();
          return readSms(localCursor);
        }
      }
      catch (SQLException localSQLException)
      {
        localSQLException.printStackTrace();
      }
      finally
      {
        if (localCursor != null)
          localCursor.close();
      }
      return null;
    }
  }

  /**
   * Reads the first row at any message URI, such as one returned by insertSms. Returns null for a
   * null uri, an empty result or an SQLException.
   */
  public final SmsRecord getSmsByUri(Uri uri)
  {
    Cursor localCursor = null;
    if (uri == null) {
      return null;
    }
    synchronized (lock)
    {
      try
      {
        localCursor = context.getContentResolver().query(uri, null, null, null, null);
        if ((localCursor != null) && (localCursor.getCount() != 0))
        {
          localCursor.moveToFirst();
          return readSms(localCursor);
        }
      }
      catch (SQLException localSQLException)
      {
        localSQLException.printStackTrace();
      }
      finally
      {
        if (localCursor != null)
          localCursor.close();
      }
      return null;
    }
  }

  /**
   * Returns the addresses of a thread's recipients, or null for a negative id, an unknown thread
   * or an SQLException. It holds the lock while it calls lookupAddresses, which takes the same
   * lock again.
   */
  public final ArrayList getRecipientAddressesOfThread(int threadId)
  {
    Cursor localCursor = null;
    ArrayList caddresses = null;
    if (threadId < 0)
      return null;
    synchronized (lock)
    {
      try
      {
        Uri localUri = Uri.parse(GlobalState.conversationsUri);
        String[] arrayOfString = new String[2];
        arrayOfString[0] = "_id";
        arrayOfString[1] = "recipient_ids";
        localCursor = context.getContentResolver().query(localUri, arrayOfString, "_id = " + threadId, null, null);
        if ((localCursor == null) || (localCursor.getCount() == 0))
          return null;
        localCursor.moveToFirst();
        String str = localCursor.getString(localCursor.getColumnIndex("recipient_ids"));
        // recipient_ids holds space-separated canonical address ids; "3 7" splits into "3" and
        // "7".
        String[] addresses = str.trim().split(" ");
        caddresses = lookupAddresses(addresses);
      }
      catch (SQLException localSQLException)
      {
        localSQLException.printStackTrace();
        caddresses = null;
      }
      finally
      {
        if (localCursor != null)
          localCursor.close();
      }
      return caddresses;
    }
  }

  /**
   * Returns the thread's messages with _id greater than afterId, oldest date first; afterId 40
   * yields rows 41 and up. A negative afterId returns an empty list without querying.
   */
  public final ArrayList getMessagesAfterId(int threadId, int afterId)
  {
    Cursor localCursor = null;
    ArrayList localArrayList = new ArrayList();
    if (afterId >= 0)
    {
      synchronized (lock)
      {
        try
        {
          Uri localUri = Uri.parse(GlobalState.smsUri);
          // Types 1, 2, 4, 5 and 6 are included, so drafts (type 3 in insertSms's mapping) are
          // left out.
          String selection = "_id > " + afterId + " and ( thread_id = " + threadId + ") and ( type = 1 or type = 2 or type = 4 or type = 5 or type = 6)";
          localCursor = context.getContentResolver().query(localUri, null, selection, null, "date asc");
          if ((localCursor != null) && (localCursor.getCount() != 0))
          {
            localCursor.moveToFirst();
            do
            {
              SmsRecord localSmsRecord = readSms(localCursor);
              localArrayList.add(localSmsRecord);
            }
            while (localCursor.moveToNext());
          }
        }
        catch (SQLException localSQLException)
        {
          localSQLException.printStackTrace();
        }
        finally
        {
          if (localCursor != null)
            localCursor.close();
        }
      }
    }
    return localArrayList;
  }

  /**
   * Maps each address to its canonical address id string using the cache that getConversations
   * loads. If any single address has no match, the whole result is null rather than a partial
   * list; null or empty input returns an empty list.
   */
  public final ArrayList toThreadIds(String[] addresses)
  {
    ArrayList threadIds = new ArrayList();
    if (addresses != null && addresses.length > 0)
    {
      for (int threadID = 0; threadID < addresses.length; threadID++)
      {
        int i = findThreadIdByAddress(addresses[threadID]);
        // One unknown number aborts the lot, so the caller never gets an id list that silently
        // drops a recipient.
        if (-1 == i) {
          return null;
        }
        threadIds.add("" + i);
        Logger.debug("SmsDBHelper", "----------recipients[" + threadID + "]=" + addresses[threadID] + " ids=" + i);
      }
    }
    return threadIds;
  }

  /**
   * Deletes every SMS row whose date equals the given value exactly, so all rows sharing that
   * timestamp go at once.
   */
  public final void deleteSmsByDate(long date)
  {
    synchronized (lock)
    {
      try
      {
        String selection = "date = " + date;
        ContentResolver localContentResolver = context.getContentResolver();
        Uri localUri = Uri.parse(GlobalState.smsUri);
        localContentResolver.delete(localUri, selection, null);
      }
      catch (SQLException localSQLException)
      {
        localSQLException.printStackTrace();
      }
    }
  }

  /**
   * Returns the message_count column of one conversation. It is read as a string and parsed, and
   * it is 0 when the thread is missing, the column is null or the query fails.
   */
  public final int getMessageCount(int threadId)
  {
    Cursor localCursor = null;
    synchronized (lock)
    {
      int messageCount = 0;
      try
      {
        Uri localUri = Uri.parse(GlobalState.conversationsUri);
        String selection = "_id = " + threadId;
        localCursor = context.getContentResolver().query(localUri, null, selection, null, null);
        if ((localCursor != null) && (localCursor.getCount() > 0))
        {
          localCursor.moveToFirst();
          int columnIndex = localCursor.getColumnIndex("message_count");
          if (localCursor.getString(columnIndex) != null)
            messageCount = Integer.parseInt(localCursor.getString(columnIndex));
        }
      }
      catch (SQLException localSQLException)
      {
        localSQLException.printStackTrace();
        messageCount = 0;
      }
      finally
      {
        if (localCursor != null)
          localCursor.close();
      }
      return messageCount;
    }
  }

  /**
   * Returns the newest incoming SMS by highest _id, or null if the inbox is empty or the query
   * fails.
   */
  public final SmsRecord getLatestSms()
  {
    Cursor localCursor = null;
    synchronized (lock)
    {
      try
      {
        Uri localUri = Uri.parse(GlobalState.smsUri);
        localCursor = context.getContentResolver().query(localUri, null, "type = 1", null, "_id desc limit 1");
        if ((localCursor != null) && (localCursor.getCount() != 0))
        {
          localCursor.moveToFirst();
          return readSms(localCursor);
        }
      }
      catch (SQLException localSQLException)
      {
        localSQLException.printStackTrace();
      }
      finally
      {
        if (localCursor != null)
          localCursor.close();
      }
    }
    return null;
  }

  /**
   * Builds one ContactItem per conversation, newest date first, and returns null when there are no
   * conversations. Before the loop it reloads the address caches so recipient ids can become
   * addresses, and as a side effect toThreadIds then works. Each item gets unread SMS plus MMS
   * counts from two extra queries, but only for conversations whose read flag is not 1.
   */
  public final ArrayList getConversations()
  {
    Cursor localCursor = null;
    ArrayList localArrayList = null;
    try
    {
      Uri localUri = Uri.parse(GlobalState.conversationsUri);
      String[] arrayOfString = new String[9];
      arrayOfString[0] = "_id";
      arrayOfString[1] = "date";
      arrayOfString[2] = "recipient_ids";
      arrayOfString[3] = "snippet";
      arrayOfString[4] = "message_count";
      arrayOfString[5] = "read";
      arrayOfString[6] = "type";
      arrayOfString[7] = "has_attachment";
      arrayOfString[8] = "snippet_cs";
      localCursor = context.getContentResolver().query(localUri, arrayOfString, null, null, "date desc");
      if ((localCursor != null) && (localCursor.getCount() > 0))
      {
        localArrayList = new ArrayList();
        localCursor.moveToFirst();
        // Runs only when there are conversations, so an empty conversation table leaves the caches
        // as they were.
        loadAddressCache();
        do
        {
          ContactItem localContactItem = new ContactItem();
          localContactItem.groups = new ArrayList();
          localContactItem.name = null;
          // Item fields hold conversation data: position is the thread id, signature the date
          // string, avatarUrl the snippet, level has_attachment and mark snippet_cs.
          localContactItem.position = localCursor.getInt(localCursor.getColumnIndex("_id"));
          localContactItem.weight = 1;
          localContactItem.signature = localCursor.getString(localCursor.getColumnIndex("date"));
          localContactItem.avatarUrl = localCursor.getString(localCursor.getColumnIndex("snippet"));
          localContactItem.level = localCursor.getInt(localCursor.getColumnIndex("has_attachment"));
          localContactItem.mark = localCursor.getInt(localCursor.getColumnIndex("snippet_cs"));
          // A null snippet_cs gets the fixed mark 106 in place of whatever getInt read.
          if (localCursor.getString(localCursor.getColumnIndex("snippet_cs")) == null) {
            localContactItem.mark = 106;
          }
          // Skip empty conversations without any snippet
          if ((localCursor.getLong(localCursor.getColumnIndex("message_count")) != 0L)
              || (localCursor.getString(localCursor.getColumnIndex("snippet")) != null)
              || (localCursor.getString(localCursor.getColumnIndex("snippet_cs")) != null))
          {
            // count is 2 when the conversation has an attachment, otherwise 1.
            if (localContactItem.level > 0)
              localContactItem.count = 2;
            else
              localContactItem.count = 1;
            localContactItem.enabled = true;
            try
            {
              // A snippet that fits ISO-8859-1 is re-read as UTF-8 bytes
              if ((localContactItem.avatarUrl != null) && (localContactItem.avatarUrl.length() > 0)
                  && (Charset.forName("ISO-8859-1").newEncoder().canEncode(localContactItem.avatarUrl)))
              {
                // For example, a snippet stored as "Ã©" encodes to bytes C3 A9, which decode as
                // UTF-8 to "é". Plain ASCII snippets come out unchanged, because ASCII bytes read
                // the same in both charsets.
                localContactItem.avatarUrl = new String(localContactItem.avatarUrl.getBytes("iso-8859-1"), "UTF-8");
              }
            }
            catch (UnsupportedEncodingException localUnsupportedEncodingException)
            {
              Logger.debug("SmsDBHelper", "--UnsupportedEncodingException---");
              localUnsupportedEncodingException.printStackTrace();
            }
            localContactItem.status = 0;
            String recipient_ids = localCursor.getString(localCursor.getColumnIndex("recipient_ids"));
            // Each token is a canonical address id; a token missing from idToAddress adds null to
            // groups.
            String[] arrayOfStrings = recipient_ids.split(" ");
            int k = 0;
            while (k < arrayOfStrings.length)
            {
              localContactItem.groups.add((String)idToAddress.get(arrayOfStrings[k]));
              k++;
            }
            // sortOrder 2 marks a conversation with more than one recipient, 1 a single one.
            if (1 < localContactItem.groups.size())
              localContactItem.sortOrder = 2;
            else
              localContactItem.sortOrder = 1;
            // A conversation flagged read skips both count queries; otherwise hidden and unread
            // both get SMS plus MMS unread counts, e.g. 2 + 1 = 3.
            if (1 == localCursor.getInt(localCursor.getColumnIndex("read"))) {
              localContactItem.hidden = 0;
            } else {
              localContactItem.hidden = countUnreadSms(localContactItem.position);
              localContactItem.hidden = (localContactItem.hidden + countUnreadMms(localContactItem.position));
            }
            localContactItem.unread = localContactItem.hidden;
            localArrayList.add(localContactItem);
          }
        }
        while (localCursor.moveToNext());
      }
      else
      {
        localArrayList = null;
      }
    }
    catch (SQLException localSQLException)
    {
      localSQLException.printStackTrace();
    }
    finally
    {
      if (localCursor != null)
        localCursor.close();
    }
    return localArrayList;
  }

  /**
   * Deletes through the conversations URI with a thread_id selection; an SQLException is printed
   * and ignored.
   */
  public final void deleteConversation(int threadId)
  {
    synchronized (lock)
    {
      try
      {
        Uri localUri = Uri.parse(GlobalState.conversationsUri);
        String selection = "thread_id = " + threadId;
        context.getContentResolver().delete(localUri, selection, null);
      }
      catch (SQLException localSQLException)
      {
        localSQLException.printStackTrace();
      }
      return;
    }
  }

  /**
   * Returns all of a thread's messages of types 1, 2, 4, 5 and 6 in ascending date order. A
   * negative id, an empty result or an SQLException gives an empty list, never null.
   */
  public final ArrayList getMessagesInThread(int threadId)
  {
    Cursor localCursor = null;
    ArrayList localArrayList = new ArrayList();
    if (threadId < 0)
      return localArrayList;
    synchronized (lock)
    {
      try
      {
        Uri localUri = Uri.parse(GlobalState.smsUri);
        String selection = "thread_id = " + threadId + " and (type =1 or type = 2 or type = 4 or type = 6 or type = 5)";
        localCursor = context.getContentResolver().query(localUri, null, selection, null, "date");
        if ((localCursor != null) && (localCursor.getCount() != 0))
        {
          localCursor.moveToFirst();
          do
          {
            SmsRecord localSmsRecord = readSms(localCursor);
            localArrayList.add(localSmsRecord);
          }
          while (localCursor.moveToNext());
        }
      }
      catch (SQLException localSQLException)
      {
        localSQLException.printStackTrace();
      }
      finally
      {
        if (localCursor != null)
          localCursor.close();
      }
    }
    return localArrayList;
  }

  /**
   * Marks every unread incoming SMS as read, then every unseen incoming SMS as seen, as two
   * separate updates. A failure in the seen update cannot undo the read update, which has already
   * been applied.
   */
  public final void markAllSmsRead()
  {
    synchronized (lock)
    {
      try
      {
        ContentValues localContentValues = new ContentValues();
        localContentValues.put("read", Integer.valueOf(1));
        Uri localUri = Uri.parse(GlobalState.smsUri);
        int readCount = context.getContentResolver().update(localUri, localContentValues, "read = 0 and type = 1", null);
        Logger.debug("SmsDBHelper", "The number of sms to be updated as read is " + readCount);
        // Re-entering the lock already held is allowed, since Java monitors are reentrant.
        synchronized (lock)
        {
          try
          {
            ContentValues localContentValues1 = new ContentValues();
            localContentValues1.put("seen", Integer.valueOf(1));
            Uri localUri1 = Uri.parse(GlobalState.smsUri);
            int seenCount = this.context.getContentResolver().update(localUri1, localContentValues1, "seen = 0 and type = 1", null);
            Logger.debug("SmsDBHelper", "The number of sms to be updated as seen is " + seenCount);
          }
          catch (SQLException localSQLException)
          {
            // Older providers have no "seen" column
            if (localSQLException.getMessage().startsWith("no such column: seen"))
            {
              Logger.info("SmsDBHelper", "there no such colum seen");
            }
            else
            {
              localSQLException.printStackTrace();
            }
          }
        }
      }
      catch (SQLException localSQLException1)
      {
        localSQLException1.printStackTrace();
      }
      return;
    }
  }

  /**
   * Deletes all SMS rows of one thread, whatever their type, drafts included.
   */
  public final void deleteThreadMessages(int threadId)
  {
    synchronized (lock)
    {
      try
      {
        Uri localUri = Uri.parse(GlobalState.smsUri);
        String selection = "thread_id = " + threadId;
        context.getContentResolver().delete(localUri, selection, null);
      }
      catch (SQLException localSQLException)
      {
        localSQLException.printStackTrace();
      }
      return;
    }
  }

  /**
   * Deletes the single SMS with this _id; an SQLException is printed and ignored.
   */
  public final void deleteSms(int id)
  {
    synchronized (lock)
    {
      try
      {
        Uri localUri = Uri.parse(GlobalState.smsUri);
        String selection = "_id = " + id;
        context.getContentResolver().delete(localUri, selection, null);
      }
      catch (SQLException localSQLException)
      {
        localSQLException.printStackTrace();
      }
      return;
    }
  }

  /**
   * Same two-step read-then-seen update as markAllSmsRead, limited to one _id and not to the inbox
   * type.
   */
  public final void markSmsRead(int id)
  {
    synchronized (lock)
    {
      try
      {
        ContentValues localContentValues = new ContentValues();
        localContentValues.put("read", Integer.valueOf(1));
        Uri localUri = Uri.parse(GlobalState.smsUri);
        String selection = "_id = " + id;
        int readCount = this.context.getContentResolver().update(localUri, localContentValues, selection, null);
        Logger.debug("SmsDBHelper", "The number of sms to be updated as read is " + readCount);
        synchronized (lock)
        {
          try
          {
            ContentValues localContentValues1 = new ContentValues();
            localContentValues1.put("seen", Integer.valueOf(1));
            Uri localUri1 = Uri.parse(GlobalState.smsUri);
            String seenSelection = "_id = " + id;
            int seenCount = this.context.getContentResolver().update(localUri1, localContentValues1, seenSelection, null);
            Logger.debug("SmsDBHelper", "The number of sms to be updated as seen is " + seenCount);
          }
          catch (SQLException localSQLException2)
          {
            // Older providers have no "seen" column
            if (localSQLException2.getMessage().startsWith("no such column: seen"))
            {
              Logger.info("SmsDBHelper", "there no such colum seed");
            }
            else
            {
              localSQLException2.printStackTrace();
            }
          }
        }
      }
      catch (SQLException localSQLException1)
      {
        localSQLException1.printStackTrace();
      }
      return;
    }
  }

  /**
   * Sets the message's type to 6, the value insertSms files under "queued", and logs how many rows
   * changed.
   */
  public final void markSmsPending(int id)
  {
    synchronized (lock)
    {
      try
      {
        ContentValues localContentValues = new ContentValues();
        localContentValues.put("type", Integer.valueOf(6));
        Uri localUri = Uri.parse(GlobalState.smsUri);
        String selection = "_id = " + id;
        int pendingCount = this.context.getContentResolver().update(localUri, localContentValues, selection, null);
        Logger.debug("SmsDBHelper", "The number of sms to be updated as pending is " + pendingCount);
      }
      catch (SQLException localSQLException)
      {
        localSQLException.printStackTrace();
      }
      return;
    }
  }

  /**
   * Returns the SMS with this _id, or null for a negative id, no such row or an SQLException.
   */
  public final SmsRecord getSmsById(int id)
  {
    SmsRecord localSmsRecord = null;
    Cursor localCursor1 = null;
    if (id < 0)
      return null;
    synchronized (lock)
    {
      try
      {
        Uri localUri = Uri.parse(GlobalState.smsUri);
        String selection = "_id = " + id;
        String sortOrder = "date desc";
        localCursor1 = context.getContentResolver().query(localUri, null, selection, null, sortOrder);
        if ((localCursor1 == null) || (localCursor1.getCount() <= 0))
          return null;
        if (localCursor1.getCount() > 0)
        {
          localCursor1.moveToFirst();
          localSmsRecord = readSms(localCursor1);
        }
      }
      catch (SQLException localSQLException)
      {
        localSQLException.printStackTrace();
        localSmsRecord = null;
      }
      finally
      {
        if (localCursor1 != null)
          localCursor1.close();
      }
    }
    return localSmsRecord;
  }

  /**
   * Returns the thread's newest draft (type 3, the value insertSms files under "draft"), or null
   * if there is none or the query fails.
   */
  public final SmsRecord getDraftInThread(int threadId)
  {
    Cursor localCursor = null;
    synchronized (lock)
    {
      try
      {
        Uri localUri = Uri.parse(GlobalState.smsUri);
        String selection = " thread_id = " + threadId + " and type = 3";
        String sortOrder = "date desc";
        localCursor = context.getContentResolver().query(localUri, null, selection, null, sortOrder);
        if ((localCursor != null) && (localCursor.getCount() != 0))
        {
          localCursor.moveToFirst();
          return readSms(localCursor);
        }
      }
      catch (SQLException localSQLException)
      {
        localSQLException.printStackTrace();
      }
      finally
      {
        if (localCursor != null)
          localCursor.close();
      }
      return null;
    }
  }
}
