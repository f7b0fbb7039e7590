package com.huawei.hotalk.logic.pinyin;

import com.huawei.hotalk.logic.model.ProfileInfo;

import java.util.HashMap;

/**
 * Two independent maps: phone to profile, and solnora id to phone. Each put or remove returns the
 * previous value, or null if the key was absent. Changing one map never touches the other.
 */
public final class ContactCache
{
  private HashMap<String, ProfileInfo> contactsByPhone = null;
  private HashMap<String, String> phoneById = null;

  public ContactCache()
  {
    this.contactsByPhone = new HashMap();
    this.phoneById = new HashMap();
  }

  final ProfileInfo getContact(String paramString)
  {
    return this.contactsByPhone.get(paramString);
  }

  final ProfileInfo putContact(String paramString, ProfileInfo paramProfileInfo)
  {
    return this.contactsByPhone.put(paramString, paramProfileInfo);
  }

  final String putPhoneById(String paramString1, String paramString2)
  {
    return this.phoneById.put(paramString1, paramString2);
  }

  final String removePhoneById(String paramString)
  {
    return this.phoneById.remove(paramString);
  }

  public final void clear()
  {
    if (this.contactsByPhone != null)
      this.contactsByPhone.clear();
    if (this.phoneById != null)
      this.phoneById.clear();
  }

  final String getPhoneById(String paramString)
  {
    return this.phoneById.get(paramString);
  }

  final ProfileInfo removeContact(String paramString)
  {
    return this.contactsByPhone.remove(paramString);
  }
}
