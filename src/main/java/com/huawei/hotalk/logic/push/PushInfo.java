/*
 * Holds fields parsed from a push JSON string; the public constructor is the only way to fill
 * them, and four getters expose type, verification code, message id and offline flag.
 */
package com.huawei.hotalk.logic.push;

import org.json.JSONException;
import org.json.JSONObject;

import com.lorvitro.android.util.log.Logger;

public final class PushInfo
{
  private final String tag = "PushInfo";
  private int type = 1;

  private String phoneNumber = null;
  private String hostId = null;
  private String receiverId = null;
  private String nickname = null;
  private String verifyCode = null;
  private String messageId = null;
  private String body = null;
  private String offlineFlag = "0";

  private PushInfo()
  {
  }

    public PushInfo(String json)
    {
        JSONObject jsonObject;
        try{
            jsonObject = new JSONObject(json);
            // Keys are read in order, and a missing key throws into the outer catch: fields read
            // before the failure keep their values, and the rest stay at their defaults (type 1,
            // strings null, offlineFlag "0"). For example, JSON lacking "nick" sets only type,
            // phoneNumber, hostId and receiverId.
            this.type = jsonObject.getInt("type");
            this.phoneNumber = jsonObject.getString("pnum");
            this.hostId = jsonObject.getString("hid");
            this.receiverId = jsonObject.getString("rid");
            this.nickname = jsonObject.getString("nick");
            this.verifyCode = jsonObject.getString("vcode");
            this.messageId = jsonObject.getString("mid");
            this.body = jsonObject.getString("body");
            try
            {
                // "off" is optional: if it is absent, offlineFlag stays "0" and nothing is logged.
                this.offlineFlag = jsonObject.getString("off");
            }
            catch (JSONException ignored)
            {
            }

        } catch (JSONException e)
        {
            Logger.debug("PushInfo", "parseJsonPush exception");
        }
    }

  public final int getType()
  {
    return this.type;
  }

  public final String getVerifyCode()
  {
    return this.verifyCode;
  }

  public final String getMessageId()
  {
    return this.messageId;
  }

  public final String getOfflineFlag()
  {
    return this.offlineFlag;
  }
}
