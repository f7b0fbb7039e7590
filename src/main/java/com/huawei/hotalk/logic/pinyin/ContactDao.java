package com.huawei.hotalk.logic.pinyin;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import com.huawei.hotalk.logic.model.ContactRecord;
import com.huawei.hotalk.logic.model.ProfileInfo;
import com.huawei.hotalk.server.db.CardContract;
import com.huawei.hotalk.util.StringUtil;

/**
 * Reads and writes contact cards through the provider at CardContract.CONTENT_URI. Each method
 * opens and closes its own cursor. A SQLException is printed and turned into false, null or an
 * empty result, never thrown.
 */
public final class ContactDao
{
  /**
   * Static, so the exists-check and insert in saveContact act as one step across every ContactDao
   * instance in the process.
   */
  private static Object lock = new Object();
  private static String[] COLUMNS = { "_id", "card_name", "name_apy", "name_py", "card_var", "photo_hash", "card_headImg", "card_gender", "card_solnoraId", "card_phone", "card_email", "card_signature", "card_birthday", "card_address", "card_company", "card_school", "is_localcontact" };

  private Context context = null;
  private ContentResolver resolver = null;

  public ContactDao(Context paramContext)
  {
    this.context = paramContext;
    this.resolver = paramContext.getContentResolver();
  }

  /**
   * True only when at least one row has this card_solnoraId. A null or empty id, or a SQLException,
   * gives false without throwing.
   */
  private boolean hasContact(String paramString)
  {
    boolean found = false;
    if (paramString == null)
      return found;
    Cursor localCursor = null;
    try
    {
      if ((paramString != null) && (0 < paramString.length()))
      {
        String selection = "card_solnoraId = ?";
        ContentResolver localContentResolver = this.resolver;
        Uri localUri = CardContract.CONTENT_URI;
        localCursor = localContentResolver.query(localUri, null, selection, new String[] { paramString }, null);
      }
      if ((localCursor != null) && (localCursor.getCount() > 0))
        found = true;
    }
    catch (SQLException localSQLException)
    {
      localSQLException.printStackTrace();
      found = false;
    }
    finally
    {
      if (localCursor != null)
        localCursor.close();
    }
    return found;
  }

  /**
   * Builds a new cache from every card row, keyed by phone, plus a solnora-id-to-phone map. The
   * result is never null: an empty table or a SQLException leaves it empty or partly filled.
   */
  public final ContactCache loadAll()
  {
    ContactCache localContactCache = new ContactCache();
    Cursor localCursor = null;
    try
    {
      ContentResolver localContentResolver = this.resolver;
      Uri localUri = CardContract.CONTENT_URI;
      localCursor = localContentResolver.query(localUri, null, null, null, null);
      if ((localCursor != null) && (localCursor.getCount() > 0))
      {
        ProfileInfo localProfileInfo;
        // getCount() > 0 guarantees a first row, and the do-while reads the current row before
        // advancing, so the cursor must be positioned first.
        localCursor.moveToFirst();
        do
        {
          localProfileInfo = new ProfileInfo();
          localProfileInfo.jabberId = localCursor.getString(localCursor.getColumnIndex("card_solnoraId"));
          localProfileInfo.version = localCursor.getString(localCursor.getColumnIndex("card_var"));
          localProfileInfo.photo = localCursor.getString(localCursor.getColumnIndex("photo_hash"));
          localProfileInfo.nickName = localCursor.getString(localCursor.getColumnIndex("card_name"));
          localProfileInfo.pinyinName = localCursor.getString(localCursor.getColumnIndex("name_apy"));
          localProfileInfo.pinyinFull = localCursor.getString(localCursor.getColumnIndex("name_py"));
          localProfileInfo.gender = localCursor.getString(localCursor.getColumnIndex("card_gender"));
          localProfileInfo.jabberId = localCursor.getString(localCursor.getColumnIndex("card_solnoraId"));
          localProfileInfo.phone = localCursor.getString(localCursor.getColumnIndex("card_phone"));
          localProfileInfo.email = localCursor.getString(localCursor.getColumnIndex("card_email"));
          localProfileInfo.signatureText = localCursor.getString(localCursor.getColumnIndex("card_signature"));
          localProfileInfo.birthday = localCursor.getString(localCursor.getColumnIndex("card_birthday"));
          localProfileInfo.locality = localCursor.getString(localCursor.getColumnIndex("card_address"));
          localProfileInfo.organization = localCursor.getString(localCursor.getColumnIndex("card_company"));
          localProfileInfo.school = localCursor.getString(localCursor.getColumnIndex("card_school"));
          // The cache never carries head image bytes; card_headImg is not read here.
          localProfileInfo.avatar = null;
          // Rows lacking a phone or a solnora id are left out. A repeated phone replaces the
          // earlier profile, and a repeated id replaces the earlier phone.
          if ((localProfileInfo.phone != null) && (localProfileInfo.jabberId != null))
          {
            localContactCache.putContact(localProfileInfo.phone, localProfileInfo);
            localContactCache.putPhoneById(localProfileInfo.jabberId, localProfileInfo.phone);
          }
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
    return localContactCache;
  }

  /**
   * Inserts only when no row has this solnora id; an existing row is left as it is. Null input
   * gives false. The caller's profile is changed: its phone is normalized in place.
   */
  public final boolean saveContact(ProfileInfo paramProfileInfo)
  {
    boolean succeeded = false;
    if (paramProfileInfo == null)
      return succeeded;
    // Stays true unless the insert throws, including when nothing is inserted because the id
    // already exists.
    succeeded = true;
    if (paramProfileInfo.phone != null)
      paramProfileInfo.phone = StringUtil.normalizePhone(paramProfileInfo.phone);
    ContentValues localContentValues = new ContentValues();
    localContentValues.put("card_name", paramProfileInfo.nickName);
    localContentValues.put("name_apy", paramProfileInfo.pinyinName);
    localContentValues.put("name_py", paramProfileInfo.pinyinFull);
    localContentValues.put("card_var", paramProfileInfo.version);
    localContentValues.put("photo_hash", paramProfileInfo.photo);
    localContentValues.put("card_gender", paramProfileInfo.gender);
    localContentValues.put("card_solnoraId", paramProfileInfo.jabberId);
    localContentValues.put("card_phone", paramProfileInfo.phone);
    localContentValues.put("card_email", paramProfileInfo.email);
    localContentValues.put("card_signature", paramProfileInfo.signatureText);
    localContentValues.put("card_birthday", paramProfileInfo.birthday);
    localContentValues.put("card_address", paramProfileInfo.locality);
    localContentValues.put("card_company", paramProfileInfo.organization);
    localContentValues.put("card_school", paramProfileInfo.school);
    // Stored even when null, so a new row always has card_headImg set explicitly.
    localContentValues.put("card_headImg", paramProfileInfo.avatar);
    try
    {
      // The check and insert share one lock so two saves of the same id cannot both see it absent.
      // A null or empty jabberId makes hasContact false, so such profiles are always inserted.
      synchronized (lock)
      {
        if (!hasContact(paramProfileInfo.jabberId))
        {
          ContentResolver localContentResolver = this.resolver;
          Uri localUri = CardContract.CONTENT_URI;
          localContentResolver.insert(localUri, localContentValues);
        }
      }
    }
    catch (SQLException localSQLException)
    {
      localSQLException.printStackTrace();
      succeeded = false;
    }
    return succeeded;
  }

  /**
   * Deletes every row with this solnora id and returns true even if none matched. String.valueOf
   * turns a null id into the text "null".
   */
  public final boolean deleteContact(String paramString)
  {
    boolean succeeded;
    try
    {
      String selection = "card_solnoraId = ?";
      ContentResolver localContentResolver = this.resolver;
      Uri localUri = CardContract.CONTENT_URI;
      localContentResolver.delete(localUri, selection, new String[] { String.valueOf(paramString) });
      succeeded = true;
    }
    catch (SQLException localSQLException)
    {
      localSQLException.printStackTrace();
      succeeded = false;
    }
    return succeeded;
  }

  /**
   * Tries each alias in key-set order and returns the first non-null image. Null is returned for a
   * null record, null aliases, or no alias with an image.
   */
  public final byte[] findHeadImage(ContactRecord paramContactRecord)
  {
    byte[] arrayOfByte1 = null;
    if ((paramContactRecord == null) || (paramContactRecord.aliases == null))
      return arrayOfByte1;
    // One profile is reused for every alias. queryHeadImage may rewrite its phone.
    ProfileInfo localProfileInfo = new ProfileInfo();
    String[] arrayOfString = null;
    if (paramContactRecord.aliases.keySet() != null)
      arrayOfString = (String[])paramContactRecord.aliases.keySet().toArray(new String[0]);
    if (arrayOfString == null)
      return arrayOfByte1;
    int i = arrayOfString.length;
    // keys are phone numbers, values the matching solnora ids; the first stored image wins
    for (int j = 0; j < i; j++)
    {
      String phone = arrayOfString[j];
      localProfileInfo.jabberId = ((String)paramContactRecord.aliases.get(phone));
      localProfileInfo.phone = phone;
      byte[] arrayOfByte2 = queryHeadImage(localProfileInfo);
      arrayOfByte1 = arrayOfByte2;
      if (arrayOfByte1 != null)
        break;
    }
    return arrayOfByte1;
  }

  /**
   * Rewrites all fields of rows matching the solnora id and returns true even if none matched.
   * Unlike saveContact, a null avatar is not written, so the stored image is kept. The phone is
   * normalized in place.
   */
  public final boolean updateContact(ProfileInfo paramProfileInfo)
  {
    boolean succeeded = false;
    if (paramProfileInfo == null)
      return succeeded;
    succeeded = true;
    if (paramProfileInfo.phone != null)
      paramProfileInfo.phone = StringUtil.normalizePhone(paramProfileInfo.phone);
    ContentValues localContentValues = new ContentValues();
    localContentValues.put("card_name", paramProfileInfo.nickName);
    localContentValues.put("name_apy", paramProfileInfo.pinyinName);
    localContentValues.put("name_py", paramProfileInfo.pinyinFull);
    localContentValues.put("card_var", paramProfileInfo.version);
    localContentValues.put("photo_hash", paramProfileInfo.photo);
    localContentValues.put("card_gender", paramProfileInfo.gender);
    localContentValues.put("card_solnoraId", paramProfileInfo.jabberId);
    localContentValues.put("card_phone", paramProfileInfo.phone);
    localContentValues.put("card_email", paramProfileInfo.email);
    localContentValues.put("card_signature", paramProfileInfo.signatureText);
    localContentValues.put("card_birthday", paramProfileInfo.birthday);
    localContentValues.put("card_address", paramProfileInfo.locality);
    localContentValues.put("card_company", paramProfileInfo.organization);
    localContentValues.put("card_school", paramProfileInfo.school);
    if (paramProfileInfo.avatar != null)
      localContentValues.put("card_headImg", paramProfileInfo.avatar);
    try
    {
      String selection = "card_solnoraId = ?";
      ContentResolver localContentResolver = this.resolver;
      Uri localUri = CardContract.CONTENT_URI;
      localContentResolver.update(localUri, localContentValues, selection, new String[] { String.valueOf(paramProfileInfo.jabberId) });
    }
    catch (SQLException localSQLException)
    {
      localSQLException.printStackTrace();
      succeeded = false;
    }
    return succeeded;
  }

  /**
   * The solnora id takes priority; the phone is used only when the id is null or empty, and is then
   * normalized in place on the caller's profile. Returns the first non-null blob among matching
   * rows, otherwise null.
   */
  public final byte[] queryHeadImage(ProfileInfo paramProfileInfo)
  {
    byte[] arrayOfByte1 = null;
    if (paramProfileInfo == null)
      return arrayOfByte1;
    Cursor localCursor = null;
    try
    {
      // look up by solnora id first, then by phone number
      if ((paramProfileInfo.jabberId != null) && (0 < paramProfileInfo.jabberId.length()))
      {
        String selection = "card_solnoraId = ?";
        ContentResolver localContentResolver2 = this.resolver;
        Uri localUri2 = CardContract.CONTENT_URI;
        String[] arrayOfString2 = { "card_headImg" };
        localCursor = localContentResolver2.query(localUri2, arrayOfString2, selection, new String[] { paramProfileInfo.jabberId }, null);
      }
      else if ((paramProfileInfo.phone != null) && (0 < paramProfileInfo.phone.length()))
      {
        paramProfileInfo.phone = StringUtil.normalizePhone(paramProfileInfo.phone);
        String selection = "card_phone = ?";
        ContentResolver localContentResolver1 = this.resolver;
        Uri localUri1 = CardContract.CONTENT_URI;
        String[] arrayOfString1 = { "card_headImg" };
        localCursor = localContentResolver1.query(localUri1, arrayOfString1, selection, new String[] { paramProfileInfo.phone }, null);
      }
      else
      {
        localCursor = null;
      }
      if ((localCursor != null) && (localCursor.getCount() > 0))
      {
        localCursor.moveToFirst();
        do
        {
          // Rows with a null image are skipped so a later matching row can still supply one.
          arrayOfByte1 = localCursor.getBlob(localCursor.getColumnIndex("card_headImg"));
          if (arrayOfByte1 != null)
            break;
        }
        while (localCursor.moveToNext());
      }
      else
      {
        arrayOfByte1 = null;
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
    return arrayOfByte1;
  }
}
