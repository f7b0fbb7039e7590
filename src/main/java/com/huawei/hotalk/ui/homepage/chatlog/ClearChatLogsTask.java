/*
 * Reloads LocalContactCache in the background. While it runs, busy is set, so handler code 8806
 * starts at most one load at a time.
 */
package com.huawei.hotalk.ui.homepage.chatlog;

import android.os.AsyncTask;

import com.huawei.hotalk.logic.contact.LocalContactCache;

final class ClearChatLogsTask extends AsyncTask
{
  private ChatLogsDeleteActivity activity;

  ClearChatLogsTask(ChatLogsDeleteActivity paramChatLogsDeleteActivity)
  {
    this.activity = paramChatLogsDeleteActivity;
  }

  protected final Object doInBackground(Object[] paramArrayOfObject)
  {
    LocalContactCache.getInstance(this.activity.appContext).reload();
    return null;
  }

  protected final void onPostExecute(Object paramObject)
  {
    super.onPostExecute((String)paramObject);
    this.activity.busy = false;
    // another load was requested while this one ran; run again
    if (this.activity.lastLoadTime == this.activity.startTime)
      return;
    this.activity.handler.sendMessageDelayed(this.activity.handler.obtainMessage(8806), 1L);
  }

  protected final void onPreExecute()
  {
    super.onPreExecute();
    this.activity.busy = true;
  }
}
