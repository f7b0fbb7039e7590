/*
 * Base activity that keeps shared process state in GlobalState in step with the lifecycle. It
 * records itself as the current activity, tracks whether the app is in the background, and tells
 * the already-running background service when a screen comes to the foreground ("0") or goes to
 * the background ("1"). It also gives subclasses helpers for starting activities, showing toasts,
 * filling in screen size and density-based image sizes once, building progress dialogs by numeric
 * id, and wiping local user data and caches. Subclasses inherit the back-key handling, which calls
 * the onBeforeExit hook and then finishes most screens.
 */
package com.huawei.hotalk.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import com.lorvitro.android.util.log.Logger;
import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.iflayer.bless.impl.BlessSmsServiceImpl;
import com.huawei.hotalk.iflayer.contact.ContactManagerImpl;
import com.huawei.hotalk.logic.avatar.AvatarCache;
import com.huawei.hotalk.logic.chat2.ChatListManager;
import com.huawei.hotalk.logic.chat2.ConversationManager;
import com.huawei.hotalk.logic.notification.RemindMessageManager;
import com.huawei.hotalk.logic.pinyin.ContactInfoManager;
import com.huawei.hotalk.push.PushUtils;
import com.huawei.hotalk.server.db.SolnoraDatabaseHelper;
import com.huawei.hotalk.ui.homepage.card.BusinessCardActivity;
import com.huawei.hotalk.ui.homepage.chatlog.ChatLogsActivity;
import com.huawei.hotalk.ui.homepage.friend.ContactsActivity;
import com.huawei.hotalk.ui.login.WelcomeActivity;
import com.huawei.hotalk.util.CommonUtil;

import dalvik.system.VMRuntime;

public class SolnoraActivity extends Activity
{
    /**
     * Built from this class literal rather than getClass, so every subclass logs under this base
     * class's name.
     */
    private final String          tag        = SolnoraActivity.class.getSimpleName();

    /**
     * Set in onCreate and null before that. onResume and onStop pass it to the check that asks
     * whether the service is running.
     */
    public Context                appContext = null;

    protected void onCreate ( Bundle savedInstanceState )
    {
        // GlobalState.currentActivity is set here and again in onResume, so it names the activity
        // most recently created or resumed. The window feature is requested before any content
        // exists, which holds as long as subclasses call setContentView after super.onCreate.
        GlobalState.isInBackground = false;
        super.onCreate ( savedInstanceState );
        this.appContext = getApplicationContext();
        requestWindowFeature ( Window.FEATURE_NO_TITLE );
        GlobalState.currentActivity = this;
        // This is a process-wide runtime setting, and every activity's onCreate applies it again.
        VMRuntime.getRuntime().setTargetHeapUtilization ( 0.5f );
    }

    /**
     * Empty hook for subclasses. onKeyDown calls it just before finish when the back key closes
     * the screen.
     */
    public void onBeforeExit()
    {
    }

    public void finish()
    {
        super.finish();
    }

    /**
     * The body runs only while GlobalState.resolution is null; the first call sets it, so later
     * calls from any activity return at once. The resolution string puts the smaller side first: a
     * screen 480 wide by 800 high and one 800 by 480 both give "480*800".
     */
    public final void initScreenMetrics ()
    {
        if ( null == GlobalState.resolution )
        {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics ( dm );
            int windowWidth = dm.widthPixels;
            int windowHeight = dm.heightPixels;
            GlobalState.screenWidth = windowWidth;
            GlobalState.screenHeight = windowHeight;
            GlobalState.density = dm.density;
            GlobalState.resolution = GlobalState.screenWidth > GlobalState.screenHeight ? GlobalState.screenHeight+"*"+GlobalState.screenWidth : GlobalState.screenWidth+"*"+GlobalState.screenHeight;
            // pick the size set that matches the screen density
            if ( 1.5f == GlobalState.density )
            {
                GlobalState.avatarWidth = GlobalState.avatarWidthHdpi;
                GlobalState.avatarHeight = GlobalState.avatarHeightHdpi;
                GlobalState.thumbWidth = GlobalState.thumbWidthHdpi;
                GlobalState.thumbHeight = GlobalState.thumbHeightHdpi;
                GlobalState.photoWidth = GlobalState.photoWidthHdpi;
                GlobalState.photoHeight = GlobalState.photoHeightHdpi;
                GlobalState.previewWidth = GlobalState.previewWidthHdpi;
                GlobalState.previewHeight = GlobalState.previewHeightHdpi;
                GlobalState.cardWidth = GlobalState.cardWidthHdpi;
                GlobalState.cardHeight = GlobalState.cardHeightHdpi;
                GlobalState.iconSize = GlobalState.iconSizeHdpi;
                GlobalState.bubbleWidth = GlobalState.bubbleWidthHdpi;
                GlobalState.bubbleHeight = GlobalState.bubbleHeightHdpi;
            }
            else if ( 1.0f == GlobalState.density )
            {
                GlobalState.avatarWidth = GlobalState.avatarWidthMdpi;
                GlobalState.avatarHeight = GlobalState.avatarHeightMdpi;
                GlobalState.thumbWidth = GlobalState.thumbWidthMdpi;
                GlobalState.thumbHeight = GlobalState.thumbHeightMdpi;
                GlobalState.photoWidth = GlobalState.photoWidthMdpi;
                GlobalState.photoHeight = GlobalState.photoHeightMdpi;
                GlobalState.previewWidth = GlobalState.previewWidthMdpi;
                GlobalState.previewHeight = GlobalState.previewHeightMdpi;
                GlobalState.cardWidth = GlobalState.cardWidthMdpi;
                GlobalState.cardHeight = GlobalState.cardHeightMdpi;
                GlobalState.iconSize = GlobalState.iconSizeMdpi;
                GlobalState.bubbleWidth = GlobalState.bubbleWidthMdpi;
                GlobalState.bubbleHeight = GlobalState.bubbleHeightMdpi;
            }
            else if ( 0.75f == GlobalState.density )
            {
                GlobalState.avatarWidth = GlobalState.avatarWidthLdpi;
                GlobalState.avatarHeight = GlobalState.avatarHeightLdpi;
                GlobalState.thumbWidth = GlobalState.thumbWidthLdpi;
                GlobalState.thumbHeight = GlobalState.thumbHeightLdpi;
                GlobalState.photoWidth = GlobalState.photoWidthLdpi;
                GlobalState.photoHeight = GlobalState.photoHeightLdpi;
                GlobalState.previewWidth = GlobalState.previewWidthLdpi;
                GlobalState.previewHeight = GlobalState.previewHeightLdpi;
                GlobalState.cardWidth = GlobalState.cardWidthLdpi;
                GlobalState.cardHeight = GlobalState.cardHeightLdpi;
                GlobalState.iconSize = GlobalState.iconSizeLdpi;
                GlobalState.bubbleWidth = GlobalState.bubbleWidthLdpi;
                GlobalState.bubbleHeight = GlobalState.bubbleHeightLdpi;
            }
            else if ( 2.0f == GlobalState.density )
            {
                GlobalState.avatarWidth = GlobalState.avatarWidthXhdpi;
                GlobalState.avatarHeight = GlobalState.avatarHeightXhdpi;
                GlobalState.thumbWidth = GlobalState.thumbWidthXhdpi;
                GlobalState.thumbHeight = GlobalState.thumbHeightXhdpi;
                GlobalState.photoWidth = GlobalState.photoWidthXhdpi;
                GlobalState.photoHeight = GlobalState.photoHeightXhdpi;
                GlobalState.previewWidth = GlobalState.previewWidthXhdpi;
                GlobalState.previewHeight = GlobalState.previewHeightXhdpi;
                GlobalState.cardWidth = GlobalState.cardWidthXhdpi;
                GlobalState.cardHeight = GlobalState.cardHeightXhdpi;
                GlobalState.iconSize = GlobalState.iconSizeXhdpi;
                GlobalState.bubbleWidth = GlobalState.bubbleWidthXhdpi;
                GlobalState.bubbleHeight = GlobalState.bubbleHeightXhdpi;
            }
        }
    }

    /**
     * Starts the welcome screen on top of this one without finishing this one.
     */
    public final void openWelcome()
    {
        Intent intent = new Intent();
        intent.setClass ( SolnoraActivity.this, WelcomeActivity.class );
        startActivity ( intent );
    }

    /**
     * Does nothing when cls is null, not even finish. With isgoonActivity the intent goes to
     * startActivityForResult, and requestCode comes back in onActivityResult; any exception there
     * reaches the caller. Otherwise requestCode is ignored, and an exception from startActivity,
     * such as a missing manifest entry, is printed. With isfinish this activity finishes right
     * after the start call, even when that call failed and was caught.
     */
    public void launchActivity ( Class< ? > cls, Bundle bundle,
            boolean isgoonActivity, int requestCode, boolean isfinish)
    {
        if ( null != cls )
        {
            Intent intent = new Intent();
            intent.setClass ( this, cls );
            if ( null != bundle )
            {
                intent.putExtras ( bundle );
            }
            if ( isgoonActivity )
            {
                startActivityForResult ( intent, requestCode );
            }
            else
            {
                try
                {
                    startActivity ( intent );
                }
                catch ( Exception e )
                {
                    e.printStackTrace();
                }
            }
            if ( isfinish )
            {
                finish();
            }
        }
    }

    /**
     * The text comes from this activity's resources, but the toast uses
     * GlobalState.currentActivity, which may be a different activity than this one.
     */
    public final void showToast ( final int resId )
    {
        Toast.makeText ( GlobalState.currentActivity,
                getResources().getString ( resId ), Toast.LENGTH_SHORT )
                .show();
    }

    /**
     * Clears the chat, conversation, contact, reminder and avatar caches, resets the user's
     * session fields and empties the private preferences file. The managers, database and database
     * path use the context argument, while the preferences come from this activity.
     */
    public final void cleanClientData ( Context context )
    {
        Logger.debug ( tag, "--cleanClientData--" );
        ChatListManager.getInstance ( context ).clearCache();
        GlobalState.sessionCount = 0;
        ConversationManager.getInstance ( context ).reset();
        GlobalState.sessionCache.clear();
        ContactInfoManager.getInstance ( context ).close();
        RemindMessageManager.getInstance ( context ).clearAll();
        RemindMessageManager.getInstance ( context );
        RemindMessageManager.destroy();
        // reset the logged-in user's session values
        GlobalState.solnoraId = "";
        GlobalState.jid = null;
        GlobalState.userNickname = null;
        GlobalState.userPhone = null;
        GlobalState.userEmail = null;
        GlobalState.userStatus = "0";
        GlobalState.sessionId = null;
        GlobalState.serverAddress = null;
        GlobalState.loginType = "0";
        GlobalState.authToken = null;
        GlobalState.authSecret = null;
        GlobalState.userAvatar = null;
        SharedPreferences config = getSharedPreferences (
                "SolnoRa_Properties", Context.MODE_PRIVATE );
        // commit writes the cleared preferences to disk synchronously; its boolean result is
        // ignored.
        config.edit().clear().commit();
        BlessSmsServiceImpl.getInstance().reset();
        // close and delete the local database
        SolnoraDatabaseHelper.getInstance ( context ).close();
        // The database file is deleted only after the helper above has closed it. The boolean
        // result of delete is ignored.
        context.getDatabasePath ( "Solnora.db" ).delete();
        AvatarCache.getInstance ( context );
        AvatarCache.clearCache();
        ContactManagerImpl.getInstance().stop();
    }

    /**
     * Maps each numeric id to a progress dialog whose message comes from a string resource. Each
     * dialog is built on GlobalState.currentActivity rather than on this activity, and ids not
     * handled here fall through to the superclass.
     */
    public Dialog onCreateDialog ( int id )
    {
        switch ( id )
        {
            case 0: {
                ProgressDialog progressDialog = new ProgressDialog (
                        GlobalState.currentActivity );

                progressDialog.setMessage ( getString ( R.string.login_wait ) );
                progressDialog.setOnKeyListener ( GlobalState.dialogKeyListener );
                return progressDialog;
            }
            case 1: {
                ProgressDialog progressDialog = new ProgressDialog (
                        GlobalState.currentActivity );

                progressDialog.setMessage ( getString ( R.string.register_wait ) );
                progressDialog.setOnKeyListener ( GlobalState.dialogKeyListener );
                return progressDialog;
            }
            case 2: {
                ProgressDialog progressDialog = new ProgressDialog (
                        GlobalState.currentActivity );
                progressDialog.setMessage ( getString ( R.string.loadingFriend_wait ) );
                progressDialog.setOnKeyListener ( GlobalState.dialogKeyListener );
                return progressDialog;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog (
                        GlobalState.currentActivity );
                progressDialog.setMessage ( getString ( R.string.loadingChatLogs_wait ) );
                progressDialog.setOnKeyListener ( GlobalState.dialogKeyListener );
                return progressDialog;
            }
            case 4: {
                ProgressDialog progressDialog = new ProgressDialog (
                        GlobalState.currentActivity );
                progressDialog.setMessage ( getString ( R.string.loadingInvitFriends_wait ) );
                progressDialog.setOnKeyListener ( GlobalState.dialogKeyListener );
                return progressDialog;
            }
            case 5: {
                ProgressDialog progressDialog = new ProgressDialog (
                        GlobalState.currentActivity );
                // Ids 5 and 9 set no key listener, so their key events get the dialog's default
                // handling instead of the shared dialogKeyListener.
                progressDialog.setMessage ( getString ( R.string.member_loading_wait ) );
                return progressDialog;
            }
            case 6: {
                ProgressDialog progressDialog = new ProgressDialog (
                        GlobalState.currentActivity );
                progressDialog.setMessage ( getString ( R.string.sending_progress_content ) );
                progressDialog.setOnKeyListener ( GlobalState.dialogKeyListener );
                return progressDialog;
            }
            case 7: {
                ProgressDialog progressDialog = new ProgressDialog (
                        GlobalState.currentActivity );
                // The auto-register account is passed as the format argument, so it fills the
                // placeholder in the resource string.
                progressDialog.setMessage ( this.getString(
                        R.string.register_auto_wait, GlobalState.autoRegisterAccount ) );
                progressDialog.setOnKeyListener ( GlobalState.dialogKeyListener );
                return progressDialog;
            }
            case 8:
            {
                ProgressDialog progressDialog = new ProgressDialog (
                        GlobalState.currentActivity );
                progressDialog.setMessage ( getString ( R.string.loadingContacts_wait ) );
                progressDialog.setOnKeyListener ( GlobalState.dialogKeyListener );
                return progressDialog;
            }
            case 9: {
                ProgressDialog progressDialog = new ProgressDialog (
                        GlobalState.currentActivity );
                progressDialog.setMessage ( getString ( R.string.create_broadcastchat_wait ) );
                return progressDialog;
            }
            case 10000326: {
                ProgressDialog progressDialog = new ProgressDialog (
                        GlobalState.currentActivity );
                progressDialog.setMessage ( getString ( R.string.load_maybe_friend ) );
                progressDialog.setOnKeyListener ( GlobalState.dialogKeyListener );
                return progressDialog;
            }
        }
        return super.onCreateDialog ( id );
    }

    /**
     * Removes the "0"/"1" entry that onResume and onStop keyed by this activity, so destroyed
     * activities do not stay in the shared map.
     */
    protected void onDestroy()
    {
        if ( GlobalState.concurrentCache.containsKey ( this ) )
        {
            GlobalState.concurrentCache.remove ( this );
        }
        super.onDestroy();
    }

    /**
     * Only the first back-key event (repeat count 0) acts, so holding the key does not repeat it.
     * ContactsActivity, ChatLogsActivity and BusinessCardActivity are skipped here.
     * super.onKeyDown is still called for every key, including a back press handled above.
     */
    public boolean onKeyDown ( int keyCode, KeyEvent event )
    {
        if ( KeyEvent.KEYCODE_BACK == keyCode )
        {
            if ( 0 == event.getRepeatCount() )
            {
                if ( !(this instanceof ContactsActivity)
                        && !(this instanceof ChatLogsActivity)
                        && !(this instanceof BusinessCardActivity) )
                {
                    onBeforeExit();
                    finish();
                    VMRuntime.getRuntime().gcSoftReferences();
                }
            }
        }
        return super.onKeyDown ( keyCode, event );
    }

    /**
     * Runs the same soft-reference collection used on back-key exit before the superclass's
     * low-memory handling.
     */
    public void onLowMemory()
    {
        VMRuntime.getRuntime().gcSoftReferences();
        super.onLowMemory();
    }

    protected void onPause()
    {
        // Pausing leaves the flag false; only onStop sets it to true.
        GlobalState.isInBackground = false;
        super.onPause();
    }

    protected void onRestart()
    {
        GlobalState.isInBackground = false;
        super.onRestart();
    }

    protected void onResume()
    {
        // tell the running service that this activity is in the foreground
        if ( PushUtils.isServiceRunning ( appContext, "com.huawei.hotalk.server.service.SolnoraService" ) )
        {
            // The cache entry and the service call both happen only when the service is already
            // running, so resuming never starts a stopped service.
            GlobalState.concurrentCache.put ( this, "0" );
            CommonUtil.startSolnoraService(
                    SolnoraActivity.this, "0" );
        }
        super.onResume();
        GlobalState.currentActivity = this;
        GlobalState.isInBackground = false;
    }

    protected void onStart()
    {
        GlobalState.isInBackground = false;
        super.onStart();
    }

    protected void onStop()
    {
        // tell the running service that this activity went to the background
        if ( PushUtils.isServiceRunning ( appContext, "com.huawei.hotalk.server.service.SolnoraService" ) )
        {
            // Uses the same activity key as onResume, now with "1". isInBackground becomes true
            // only after super.onStop returns.
            GlobalState.concurrentCache.put ( this, "1" );
            CommonUtil.startSolnoraService(
                    SolnoraActivity.this, "1" );
        }
        super.onStop();
        GlobalState.isInBackground = true;
    }
}
