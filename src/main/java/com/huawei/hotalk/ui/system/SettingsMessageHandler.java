/*
 * Routes message codes from timers and background work to the settings activity, on the thread the
 * handler belongs to. Code 8 starts a request and code 1 refreshes the header. Codes 4 to 7 end a
 * running search-setting operation by cancelling its task and closing its dialog, then report the
 * result in a toast. Unknown codes are ignored.
 */
package com.huawei.hotalk.ui.system;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.solnora.R;

final class SettingsMessageHandler extends Handler {
    private SettingsActivity activity;

    SettingsMessageHandler(final SettingsActivity parent) {
        super();
        this.activity = parent;
    }

    @Override
    public final void handleMessage(final Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            default: {
            	break;
            }
            case 8: {
                activity.sendRequest();
                break;
            }
            case 1: {
                activity.refreshHeader();
                break;
            }
            // SettingsTimeoutTask posts this code when the operation did not finish in time.
            case 7: {
                activity.cancelSearchTask();
                activity.dismissSearchDialog();
                Toast.makeText(activity.appContext, activity.getResources()
                        .getString(R.string.public_Info_setting_timeout), Toast.LENGTH_SHORT)
                        .show();
                break;
            }
            case 6: {
                activity.cancelSearchTask();
                activity.dismissSearchDialog();
                Toast.makeText(activity.appContext,
                        activity.getResources().getString(R.string.server_error), Toast.LENGTH_SHORT)
                        .show();

                break;
            }
            // On success the search flag flips between "1" and "0". A missing key reads as "1", so
            // the first success stores "0". commit() finishes the write before refreshSearchEnable
            // runs.
            case 4: {
                activity.cancelSearchTask();
                activity.dismissSearchDialog();
                String searchState = activity.prefs.getString("search_enable", "1");

                if ("1".equals(searchState)) {
                    activity.prefs.edit().putString("search_enable", "0").commit();
                } else {
                    activity.prefs.edit().putString("search_enable", "1").commit();
                }
                activity.refreshSearchEnable();
                Toast.makeText(activity.appContext, activity.getResources().getString(R.string.setting_success), Toast.LENGTH_SHORT).show();
                break;
            }
            // Another setting succeeded: the same cleanup and success toast, with no change to the
            // preferences.
            case 5:
                activity.cancelSearchTask();
                activity.dismissSearchDialog();
                Toast.makeText(activity.appContext, activity.getResources().getString(R.string.setting_success), Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
