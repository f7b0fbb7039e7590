/*
 * Shows at most two status-bar notifications for incoming chat messages, one for single chats and
 * one for group chats, and keeps the pending messages of each kind in a static list.
 * notifyNewMessage picks the list by the message code. It builds either an intent straight to the
 * chat (first pending message) or an unread-count summary that opens the launcher, and hands both
 * to postNotification. postNotification applies the sound mode from resolveSoundMode, appends the
 * message and posts under a fixed id. cancelMessages removes queued messages by id or phone number
 * through removeMatchingMessages, and each removal refreshes or cancels the summary through
 * updateSummaryNotification.
 */
package com.huawei.hotalk.logic.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.logic.notify.CodeMessage;
import com.huawei.hotalk.logic.pinyin.ContactInfoManager;
import com.huawei.hotalk.ui.chat.groupChat.GroupChatActivity;
import com.huawei.hotalk.ui.chat.singleChat.SingleChatActivity;
import com.huawei.hotalk.ui.homepage.Launcher;
import com.huawei.hotalk.util.StringUtil;

import java.util.ArrayList;

/**
 * One instance per process via getInstance; the message lists and Notification objects are static,
 * so they outlive destroy and are reused by the next instance.
 */
public final class RemindMessageManager {

    private NotificationManager notificationManager;
    private Context context;

    /**
     * Overwritten in the constructor and again by every ringing postNotification call, so this
     * initial value is never used for a decision.
     */
    private int soundMode = 1;
    /**
     * Read by resolveSoundMode: 0 means no vibration, 1 means vibrate, any other value follows the
     * system ringer mode.
     */
    private int vibrateSetting = -1;
    /**
     * Null selects the no-ringtone branches of resolveSoundMode and postNotification.
     */
    private String ringUri = null;

    /**
     * Fixed ids mean each new post for a chat kind replaces the earlier notification of that kind
     * instead of adding another.
     */
    private final int singleNotificationId = 256;
    private final int groupNotificationId = 512;
    
    private final int SOUND_OFF = 0;	// no sound, no vibrate
    private final int SOUND_RINGTONE = 1;	// ring tone only
    private final int SOUND_VIBRATE = 2;	// vibrate only
    private final int SOUND_RINGTONE_VIBRATE = 3;	// ring tone and vibrate

    /**
     * Compared with AudioManager.getRingerMode(), where 0 is RINGER_MODE_SILENT.
     */
    private final int RINGER_SILENT = 0;
    private final int RINGER_NORMAL = 1;
    private final int RINGER_VIBRATE = 2;
    private final int RINGER_VIBRATE_AND_RING = 3;
    
    /**
     * Set to 1 by createLaunchIntent and 0 by buildChatIntent, so the opened activity can tell
     * which path built its intent.
     */
    private final String notificationExtraKey = "is_notification";

    private final String logTag = "RemindMessageManager";

    private static RemindMessageManager instance;
    private static Notification singleNotification = new Notification();
    private static Notification groupNotification = new Notification();

    /**
     * Holds CodeMessage objects in arrival order; the list size is the unread count shown in the
     * summary.
     */
    public static ArrayList singleMessages = new ArrayList();
    private static ArrayList groupMessages = new ArrayList();

    /**
     * Guards adds, removals and clears of both lists. Java monitors are reentrant, so the nested
     * path cancelMessages, removeMatchingMessages, updateSummaryNotification, clearSingleMessages
     * takes it several times without blocking.
     */
    private Object lock = new Object();

    private RemindMessageManager(Context mContext) {
        // The application context is kept so the long-lived singleton holds no activity.
        context = mContext.getApplicationContext();

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        SharedPreferences prefs = context.getSharedPreferences("SolnoRa_Properties",Context.MODE_PRIVATE);

        vibrateSetting = prefs.getInt("vibrate_sence", 1);

        // ringUri is still null at this point, so this result comes from the no-ringtone branch;
        // postNotification recomputes the mode before using it.
        soundMode = resolveSoundMode();

        ringUri = prefs.getString("remind_message_ring_uri", ringUri);
        // Without a stored preference, falls back to the system default notification sound, so
        // later calls take the ringtone branches.
        if (null == ringUri) {
            ringUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
        }
        
        // The static fields are already set at declaration; these checks only recreate any that
        // were set to null.
        if (singleMessages == null) {
            singleMessages = new ArrayList();
        }

        if (groupMessages == null) {
            groupMessages = new ArrayList();
        }

        if (singleNotification == null) {
            singleNotification = new Notification();
        }

        if (groupNotification == null) {
            groupNotification = new Notification();
        }
    }

    /**
     * Status 1 targets the launcher; status 0 opens GroupChatActivity for the room id held in
     * message.text; any other status leaves the intent without a component.
     */
    private Intent createLaunchIntent(CodeMessage message, int status) {
        Intent intent = new Intent();
        // NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TOP reuses an
        // existing instance of the target instead of stacking another.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Bundle bundle = new Bundle();
        bundle.clear();
        if (1 == status) {
            intent.setClass(context, Launcher.class);
        } else if (0 == status) {
        	bundle.putString("room_id", message.text);
        	bundle.putBoolean("setMembers", true);
            intent.setClass(context, GroupChatActivity.class);
        }

        bundle.putInt(notificationExtraKey, 1);
        intent.putExtras(bundle);

        return intent;
    }

    /**
     * Only the first caller's context is used; later contexts are ignored while an instance
     * exists.
     */
    public static RemindMessageManager getInstance(Context mContext) {
        if (instance == null) {
            instance = new RemindMessageManager(mContext);
        }

        return instance;
    }

    /**
     * Drops only the instance reference; queued messages and posted notifications stay until
     * cleared.
     */
    public static void destroy() {
        if (null != instance) {
            instance = null;
        }
    }

    /**
     * Appends msg to messages and posts notification under notificationId; callers pass the text
     * already counted for the list size after this add.
     */
    private void postNotification(Notification notification, Intent intent,
            ArrayList messages, String title, String text, long when,
            CodeMessage msg, boolean mayBell, int notificationId) {

        // When ringing is not wanted, the post stays silent and only the lights default, added
        // below, remains.
        if (mayBell) {
        	// Recomputed on each ringing post so that changes to the system ringer or setters
        	// since the last message take effect.
        	soundMode = resolveSoundMode();
        	
            switch (soundMode) {
            case SOUND_OFF:
            	notification.sound = null;
            	notification.vibrate = null;
            	notification.defaults = 0;
            	break;
            	
            // Example: ringUri set, vibrateSetting 0 gives SOUND_RINGTONE, so defaults are cleared
            // and the custom sound plays with no vibration.
            case SOUND_RINGTONE:
                if (ringUri != null) {
                    notification.defaults = 0;
                    notification.sound = Uri.parse(ringUri);
                }else {
                	notification.sound = null;
                	notification.defaults = Notification.DEFAULT_SOUND;
                }
                break;
            case SOUND_VIBRATE:
            	notification.sound = null;
            	notification.defaults = Notification.DEFAULT_VIBRATE;
                break;
            case SOUND_RINGTONE_VIBRATE:
                if (ringUri != null) {
                    notification.defaults = Notification.DEFAULT_VIBRATE;
                    notification.sound = Uri.parse(ringUri);
                }else {
                	notification.sound = null;
                	notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
                }
                break;
            default:
                notification.defaults = Notification.DEFAULT_SOUND;
                break;
            }
        } else {
            notification.defaults = 0;
            notification.sound = null;
        }

        notification.when = when;
        notification.icon = com.solnora.R.drawable.icon_bar_solnora;
        notification.tickerText = text;
        // Assigned rather than or-ed so flags from an earlier post are reset; FLAG_NO_CLEAR keeps
        // the user's clear-all from removing it, leaving cancel in clearSingleMessages or
        // clearGroupMessages as the way out.
        notification.flags = Notification.FLAG_NO_CLEAR;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;

        // Added after the switch so every sound mode, including off, still uses the default
        // lights.
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        // a unique action keeps each pending intent distinct
        intent.setAction("UniqueFlag" + System.nanoTime());

        // Request code 0 with FLAG_UPDATE_CURRENT would otherwise match and overwrite an earlier
        // pending intent, because intent matching compares the action but not the extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        notification.setLatestEventInfo(context, title, text, contentIntent);

        synchronized (lock) {
            // The message joins the list only after the notification content is built, which is
            // why notifyNewMessage counts size + 1.
            messages.add(msg);
        }

        notificationManager.notify(notificationId, notification);
    }

    /**
     * Returns whether any queued message matched id; idType 0 compares the text exactly, idType 1
     * compares it as a phone number.
     */
    private boolean removeMatchingMessages(int chatType, ArrayList messages,
            int idType, String id, boolean purge) {

        boolean matchExist = false;

        synchronized (lock) {
            // Reads come from a clone while removals hit the original. Walking from the end keeps
            // lower indices valid. Example: [A, B, A] with id A removes index 2 then 0, leaving
            // [B]; with purge set only index 2 goes.
            ArrayList backup = (ArrayList) messages.clone();

            int size = backup.size();
            CodeMessage mayMatch;

            switch (idType) {
            case 0: {
                for (int index = size - 1; index >= 0; --index) {
                    mayMatch = (CodeMessage) backup.get(index);
                    if ((null != mayMatch) && (id.equals(mayMatch.text))) {
                        messages.remove(index);

                        if (0 == chatType) {
                            // The summary is refreshed after every single removal, so the count
                            // drops one step at a time and reaching zero cancels the notification.
                            updateSummaryNotification(0);
                        } else {
                            updateSummaryNotification(1);
                        }

                        matchExist = true;
                        // With purge, the search stops after the newest matching message.
                        if (purge) {
                            break;
                        }
                    }
                }

                break;
            }
            case 1: {
                for (int index = size - 1; index >= 0; --index) {
                    mayMatch = (CodeMessage) backup.get(index);

                    // The id is first reduced to its number, then compared tolerantly so different
                    // formatting of the same number still matches.
                    if ((null != mayMatch)
                            && (PhoneNumberUtils.compare(StringUtil
                                    .extractPhoneNumber(id), mayMatch.text))) {
                        messages.remove(index);

                        updateSummaryNotification(0 == chatType ? 0 : 1);

                        matchExist = true;
                        if (purge) {
                            break;
                        }
                    }
                }

                break;
            }
            default:
                // An unknown idType removes nothing and returns false.
                Logger.e(logTag, "id type error:" + idType);
            }
        }

        return matchExist;
    }

    /**
     * Status 1 opens the launcher. Otherwise message.code chooses the chat: 0 passes text as the
     * id, 3 treats text as a phone number and looks up its id.
     */
    private Intent buildChatIntent(CodeMessage message, int status) {

        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Bundle bundle = new Bundle();
        if (1 == status) {

            bundle.clear();
            bundle.putInt(notificationExtraKey, 0);
            intent.putExtras(bundle);

            intent.setClass(context, Launcher.class);
        } else {
            switch (message.code) {
            case 0:
                bundle.clear();
                bundle.putString("solnora_id",message.text);
                bundle.putInt(notificationExtraKey, 0);
                intent.putExtras(bundle);
                intent.setClass(context, SingleChatActivity.class);
                break;
            case 3:
                bundle.clear();
                // The lookup may return null when no card exists for the number, in which case the
                // extra holds null.
                bundle.putString("solnora_id", ContactInfoManager.getInstance(context).getPhoneBySolnoraId(message.text));
                bundle.putString("phone", message.text);
                bundle.putInt(notificationExtraKey, 0);
                intent.putExtras(bundle);
                intent.setClass(context, SingleChatActivity.class);
                break;
            // Other codes leave the intent with no component and no extras.
            default:
                break;
            }
        }

        return intent;
    }

    /**
     * chatType 0 refreshes the single-chat summary and 1 the group summary, from the current
     * static list sizes.
     */
    private void updateSummaryNotification(int chatType) {
        switch (chatType) {
        case 0: {

            int size = singleMessages.size();

            // No messages left cancels the notification and empties the list.
            if (size <= 0) {
                clearSingleMessages();
            } else {
                // Exactly one message left makes a tap open that chat directly; with more, the
                // content intent from the last post is kept.
                if (1 == size) {
                    Intent singleIntent = buildChatIntent(
                            (CodeMessage) singleMessages.get(0), 0);

                    singleIntent.setAction("UniqueFlag" + System.nanoTime());

                    PendingIntent singleContentIntent = PendingIntent
                            .getActivity(context, 0, singleIntent,
                                    PendingIntent.FLAG_UPDATE_CURRENT);

                    singleNotification.contentIntent = singleContentIntent;
                }

                // Refreshes are silent: no sound, lights only, so removing a message never rings.
                singleNotification.defaults = Notification.DEFAULT_LIGHTS;

                singleNotification.sound = null;

                // flags are not touched here, so FLAG_NO_CLEAR from the last post still holds.
                singleNotification.setLatestEventInfo(context, context
                        .getString(com.solnora.R.string.notification_singlemessage_title), context
                        .getString(
                                com.solnora.R.string.notification_single_unreadmessage,
                                size), singleNotification.contentIntent);

                notificationManager.notify(singleNotificationId,
                        singleNotification);
            }

            break;
        }
        case 1: {
            int size = groupMessages.size();

            if (size <= 0) {
                clearGroupMessages();
            } else {
                if (1 == size) {

                    Intent groupIntent = createLaunchIntent(
                            (CodeMessage) groupMessages.get(0), 0);

                    groupIntent.setAction("UniqueFlag" + System.nanoTime());

                    PendingIntent groupContentIntent = PendingIntent
                            .getActivity(context, 0, groupIntent,
                                    PendingIntent.FLAG_UPDATE_CURRENT);

                    groupNotification.contentIntent = groupContentIntent;
                }
                
                groupNotification.sound = null;
                groupNotification.defaults = Notification.DEFAULT_LIGHTS;

                groupNotification.setLatestEventInfo(context, context
                        .getString(com.solnora.R.string.notification_groupmessage_title), context.getString(
                                com.solnora.R.string.notification_group_unreadmessage, size),
                        groupNotification.contentIntent);

                notificationManager.notify(groupNotificationId,
                        groupNotification);
            }

            break;
        }
        default:
            break;
        }
    }
    
    /**
     * Maps ringUri, vibrateSetting and the system ringer mode to a SOUND_* value, storing it in
     * soundMode and returning it.
     */
    private int resolveSoundMode() {
    	if (null == ringUri) {
	    	if (0 == vibrateSetting) {
	    		soundMode = SOUND_OFF;
	    	} else if (1 == vibrateSetting) {
	    		soundMode = SOUND_VIBRATE;
	    	} else {
	    		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	    		// ringUri is null throughout this branch, so every vibrateSetting other than 0 and
	    		// 1 ends as SOUND_VIBRATE.
	    		if ((RINGER_SILENT == am.getRingerMode())
	    				|| (null == ringUri)) {
	    			soundMode = SOUND_VIBRATE;
	    		} else if (AudioManager.RINGER_MODE_VIBRATE == am.getRingerMode()) {
	    			soundMode = SOUND_VIBRATE;
	    		} else {
	    			soundMode = SOUND_OFF;
	    		}
	    	}
    	} else {
    		if (0 == vibrateSetting) {
    			soundMode = SOUND_RINGTONE;
    		} else if (1 == vibrateSetting) {
    			soundMode = SOUND_RINGTONE_VIBRATE;
    		} else {
    			AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    			// Example: vibrateSetting 2, ringer in vibrate mode, gives SOUND_RINGTONE_VIBRATE,
    			// so postNotification plays ringUri and vibrates.
    			if (RINGER_SILENT == am.getRingerMode()) {
    				soundMode = SOUND_OFF;
    			} else if (AudioManager.RINGER_MODE_VIBRATE == am.getRingerMode()) {
    				soundMode = SOUND_RINGTONE_VIBRATE;
    			} else {
    				soundMode = SOUND_RINGTONE;
    			}
    		}
    	}
    	
    	return soundMode;
    }
    
    /**
     * Not saved to preferences; applies from the next ringing postNotification.
     */
    public final void setVibrateSetting(int setting) {
    	vibrateSetting = setting;
    }
    
    /**
     * Null turns off the ringtone branches; the default-sound fallback happens only in the
     * constructor.
     */
    public final void setRingUri(String uri) {
    	ringUri = uri;
    }
    
    /**
     * Synchronized on the instance; a null msg is ignored.
     */
    public final synchronized void notifyNewMessage(String title, String text, long when, CodeMessage msg,
            boolean bellNotify) {
        Intent intent = null;
        String contentText = null;
        String contentTitle = null;

        if (msg != null) {
            // Code 1 goes to the group list; every other code is treated as a single chat.
            if (1 == msg.code) {
                if (groupNotification != null) {
                    // Example: two group messages queued gives a summary for 3 unread that opens
                    // the launcher; after postNotification adds msg the list size is 3.
                    if (groupMessages.size() > 0) {
                        intent = createLaunchIntent(msg, 1);

                        contentText = context.getString(com.solnora.R.string.notification_group_unreadmessage,
                                (groupMessages.size() + 1));

                        contentTitle = context
                                .getString(com.solnora.R.string.notification_groupmessage_title);
                    } else {
                        intent = createLaunchIntent(msg, 0);

                        contentText = text;
                        contentTitle = title;
                    }

                    if (intent != null) {
                        postNotification(groupNotification, intent,
                                groupMessages, contentTitle,
                                contentText, when, msg, bellNotify,
                                groupNotificationId);
                    }
                }
            } else {
                if (singleNotification != null) {
                    if (singleMessages.size() > 0) {
                        intent = buildChatIntent(msg, 1);

                        contentText = context
                                .getString(
                                        com.solnora.R.string.notification_single_unreadmessage,
                                        singleMessages.size() + 1);

                        contentTitle = context
                                .getString(com.solnora.R.string.notification_singlemessage_title);
                    } else {
                        intent = buildChatIntent(msg, 0);

                        contentText = text;
                        contentTitle = title;
                    }

                    postNotification(singleNotification, intent,
                            singleMessages, contentTitle,
                            contentText, when, msg, bellNotify,
                            singleNotificationId);
                }
            }
        }
    }

    public final boolean cancelMessages(int chatType, String id, int idType,
            boolean purge) {
        boolean matchExist = false;

        if ((notificationManager != null)
                && (!TextUtils.isEmpty(id))) {
            switch (chatType) {
            case 0: {
                synchronized (lock) {
                    if (singleMessages.size() > 0) {
                        matchExist = removeMatchingMessages(chatType,
                                singleMessages, idType, id, purge);
                    }
                }

                break;
            }
            case 1: {
                synchronized (lock) {
                    if (groupMessages.size() > 0) {
                        matchExist = removeMatchingMessages(chatType,
                                groupMessages, idType, id, purge);
                    }
                }

                break;
            }
            default:
                Logger.e(logTag, "chat type error:" + chatType);
            }
        }

        return matchExist;
    }

    public final void clearAll() {
        synchronized (lock) {
            clearSingleMessages();
            clearGroupMessages();
        }
    }

    public final void clearSingleMessages() {
        synchronized (lock) {
            if (null != notificationManager) {
                synchronized (singleMessages) {
                    singleMessages.clear();
                }

                notificationManager.cancel(singleNotificationId);
            }
        }
    }

    public final void clearGroupMessages() {
        synchronized (lock) {
            if (null != notificationManager) {
                synchronized (groupMessages) {
                    groupMessages.clear();
                }

                notificationManager.cancel(groupNotificationId);
            }
        }
    }
}
