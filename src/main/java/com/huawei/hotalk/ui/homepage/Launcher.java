/*
 * The home screen builds four tab indicators, and each indicator's Integer tag is its index in
 * tabIntents. Taps and notification intents go through switchTab, which starts or reuses the tab's
 * screen in tabManager and swaps that screen's decor view into tabContent. Each lifecycle callback
 * is forwarded to tabManager, so the embedded screens follow this activity. At start-up the login
 * state decides the path: a logged-in user gets update messages 9 and 10; otherwise up-link SMS
 * registration decides, or message 8 shows the register prompt. Dialogs are built by id in
 * onCreateDialog, and onDestroy undoes the handler registrations, timers and package receiver.
 */
package com.huawei.hotalk.ui.homepage;

import android.app.Dialog;
import android.app.LocalActivityManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvitro.android.util.log.Logger;
import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.config.ServerConfig;
import com.huawei.hotalk.handler.HandlerRegistry;
import com.huawei.hotalk.logic.upsms.UpSmsRegisterManager;
import com.huawei.hotalk.push.PushUtils;
import com.huawei.hotalk.ui.SolnoraActivity;
import com.huawei.hotalk.ui.alertdialog.SolnoraDialogBuilder;
import com.huawei.hotalk.ui.homepage.chatlog.ChatLogsActivity;
import com.huawei.hotalk.ui.homepage.friend.ContactsActivity;
import com.huawei.hotalk.ui.homepage.friend.FindFriendActivity;
import com.huawei.hotalk.ui.homepage.group.GroupListActivity;
import com.huawei.hotalk.util.CommonUtil;
import com.huawei.hotalk.util.SolnoRaPrefs;

import java.io.File;
import java.util.ArrayList;
import java.util.TimerTask;

/**
 * Home screen: hosts the chat log, contact, group and find-friend screens as tabs, shows their
 * unread badges, and runs the start-up checks (registration prompt, app update, push agent).
 */
public class Launcher extends SolnoraActivity implements View.OnClickListener
{
    /**
     * Package looked up in isPushAgentUpgradable to read the installed push agent's versionName.
     */
    private static final String PUSH_AGENT_PACKAGE = "com.huawei.android.pushagent";

    /**
     * If this package is installed when the screen is created, updateHandler gets message 11.
     */
    private static final String OLD_APP_PACKAGE = "com.huawei.hotalk";

    /**
     * Key under which tabManager's own saved state is nested in this activity's outState, and read
     * back in onCreate.
     */
    private static final String TABS_STATE = "launcher_tabs";

    /**
     * Intent extra whose mere presence makes selectTab choose a tab; value 1 means the group tab.
     */
    private static final String NOTIFICATION_KEY = "is_notification";

    /** Badge text on the chat log tab; LauncherBadgeHandler fills it (1111). */
    TextView chatUnreadView;

    /** Badge text on the group tab; LauncherBadgeHandler fills it (1112). */
    TextView groupUnreadView;

    /** Folder the update and push agent downloads are written to. */
    String lastTabId;

    /** Progress of the app update download (smsHandler). */
    ProgressDialog progressDialog;

    /** Progress of the push agent download (dialogHandler). */
    ProgressDialog syncProgressDialog;

    /**
     * Cancelled and set to null in onDestroy when non-null.
     */
    TimerTask updateTask;

    /**
     * Cancelled and set to null in onDestroy, the same as updateTask.
     */
    TimerTask retryTask;

    /** Start-up checks and the dialogs they raise. */
    Handler updateHandler;

    /** Progress of the app update download. */
    Handler smsHandler;

    /** Progress of the push agent download. */
    Handler dialogHandler;

    /** Upload authentication (HandlerRegistry.DUMMY_HANDLER). */
    Handler registerHandler;

    /**
     * Registered in slot14; onResume sends it 1111 and 1112 so both badges are refreshed.
     */
    private Handler badgeHandler;

    /** Dialog codes that arrived while another screen was on top. */
    ArrayList<Integer> pendingMessages = new ArrayList<Integer>();

    /**
     * Set together with pendingMessages; onResume replays the list only while this is true, then
     * clears it.
     */
    boolean hasPendingMessages = false;

    /** The register-now/later prompt. */
    Dialog secretDialog;

    /** Whether the privacy statement box in the prompt is ticked. */
    boolean isSecretRead = false;

    /**
     * Listens for package added and replaced broadcasts; packageReceiverRegistered guards the
     * unregister call.
     */
    BroadcastReceiver packageReceiver;

    /**
     * Keeps onDestroy from unregistering a receiver that was never registered or was already
     * unregistered.
     */
    private boolean packageReceiverRegistered = false;

    /** Runs the tab screens inside this one. */
    private LocalActivityManager tabManager;

    /**
     * Holds only the decor view of the tab now shown.
     */
    private FrameLayout tabContent;

    /**
     * Its children are the indicators, in the same order as tabIntents, so child i marks tab i.
     */
    private LinearLayout tabBar;

    /**
     * One intent per tab, indexed by the indicator tag; its "launcher_tab" extra is the id under
     * which tabManager keeps that screen.
     */
    private final ArrayList<Intent> tabIntents = new ArrayList<Intent>();

    /**
     * Starts at -1 so the first switchTab(0) is not skipped by the same-tab check.
     */
    private int currentTab = -1;

    @Override
    protected void onCreate ( Bundle savedInstanceState )
    {
        super.onCreate ( savedInstanceState );
        setContentView ( R.layout.launcher );
        initScreenMetrics();

        // All handlers exist before anything below posts to them; updateHandler may get message
        // 11, 8, 9 or 10 later in this method.
        updateHandler = new LauncherHandler ( this );
        smsHandler = new LauncherUpdateHandlerB ( this );
        dialogHandler = new LauncherUpdateHandler ( this );
        registerHandler = new LauncherUploadHandler ( this );
        badgeHandler = new LauncherBadgeHandler ( this );
        // onDestroy unregisters both slots, so the registry does not keep handlers of a destroyed
        // screen.
        HandlerRegistry.register ( HandlerRegistry.slot14, badgeHandler );
        // The login flow asks here for the upload authentication (11010).
        HandlerRegistry.register ( HandlerRegistry.DUMMY_HANDLER, registerHandler );

        // The true argument is single mode: tabManager keeps at most one embedded screen resumed
        // at a time.
        tabManager = new LocalActivityManager ( this, true );
        Bundle tabsState = null;
        if ( null != savedInstanceState )
        {
            tabsState = savedInstanceState.getBundle ( TABS_STATE );
        }
        // Must come before any switchTab, since tabManager needs its create dispatch before it
        // starts screens; a saved bundle restores the tab screens' state.
        tabManager.dispatchCreate ( tabsState );
        tabContent = (FrameLayout) findViewById ( R.id.launcher_tab_content );
        tabBar = (LinearLayout) findViewById ( R.id.launcher_tabs );
        // The order of the addTab calls fixes the indices: chat logs 0, contacts 1, groups 2, find
        // friend 3. selectTab and the fallback to 0 depend on it.
        chatUnreadView = addTab ( "chatlogs", R.string.chatlog_chat,
                R.drawable.icon_navigation_dialogue,
                R.drawable.icon_navigation_dialogue_on, ChatLogsActivity.class );
        addTab ( "contacts", R.string.launcher_tab_contacts,
                R.drawable.icon_navigation_contact,
                R.drawable.icon_navigation_contact_on, ContactsActivity.class );
        groupUnreadView = addTab ( "groups", R.string.mygroup,
                R.drawable.icon_navigation_group,
                R.drawable.icon_navigation_group_on, GroupListActivity.class );
        addTab ( "findfriend", R.string.findfirend,
                R.drawable.icon_navigation_findfriend,
                R.drawable.icon_navigation_findfriend_on, FindFriendActivity.class );
        // A notification intent picks its tab; any other launch opens the chat log tab.
        if ( !selectTab ( getIntent() ) )
        {
            switchTab ( 0 );
        }

        packageReceiver = new PackageChangeReceiver ( this );
        IntentFilter filter = new IntentFilter();
        filter.addAction ( Intent.ACTION_PACKAGE_ADDED );
        filter.addAction ( Intent.ACTION_PACKAGE_REPLACED );
        // Package broadcasts carry a package: data URI, and a filter with no data scheme would not
        // match them.
        filter.addDataScheme ( "package" );
        registerReceiver ( packageReceiver, filter );
        // Set right after registering so onDestroy knows to unregister.
        packageReceiverRegistered = true;

        // An older build under the old package name is offered for removal.
        if ( PushUtils.isPackageInstalled ( appContext, OLD_APP_PACKAGE ) )
        {
            updateHandler.sendEmptyMessage ( 11 );
        }

        // Any login state other than -1 runs the update and push checks at once.
        if ( -1 != CommonUtil.getLoginState ( appContext ) )
        {
            checkUpdateAndInstallPush2();
        }
        else if ( SolnoRaPrefs.initialized )
        {
            // Automatic registration by up-link SMS (started by MainActivity or the welcome
            // screen): while it runs, its result decides between the checks and the register
            // prompt; one that has already ended without a login gets the prompt.
            UpSmsRegisterManager upSmsRegister = UpSmsRegisterManager.getInstance ( appContext );
            LauncherSmsRegListener listener = new LauncherSmsRegListener ( this );
            // A registration that started and no longer runs gets the error path at once, since no
            // callback would arrive.
            if ( upSmsRegister.isStarted() && !upSmsRegister.isRunning() )
            {
                listener.onError();
            }
            else
            {
                upSmsRegister.registerCallback ( false, listener );
            }
        }
        else
        {
            // Posted with a delay, so the register prompt (message 8) is handled at least 100 ms
            // later, after onCreate has returned.
            updateHandler.sendEmptyMessageDelayed ( 8, 100 );
        }
    }

    /**
     * Adds one tab running the given screen; returns the tab's badge view.
     */
    private TextView addTab ( String tag, int labelId, int iconId, int selectedIconId,
            Class< ? > cls )
    {
        // Inflated with tabBar as the parent for layout params but not attached; addView below
        // attaches it.
        View indicator = LayoutInflater.from ( this ).inflate (
                R.layout.launcher_tab_indicator, tabBar, false );
        StateListDrawable icon = new StateListDrawable();
        // The selected state is added before the empty default, because StateListDrawable takes
        // the first matching state; in the other order the default icon would always show.
        icon.addState ( new int[] { android.R.attr.state_selected },
                getResources().getDrawable ( selectedIconId ) );
        icon.addState ( new int[0], getResources().getDrawable ( iconId ) );
        ( (ImageView) indicator.findViewById ( R.id.launcher_tab_icon ) ).setImageDrawable ( icon );
        ( (TextView) indicator.findViewById ( R.id.launcher_tab_label ) ).setText ( labelId );
        TextView badge = (TextView) indicator.findViewById ( R.id.launcher_tab_unread );
        // INVISIBLE rather than GONE keeps the badge's space, so the indicator layout does not
        // shift when a count appears.
        badge.setVisibility ( View.INVISIBLE );
        // The tag is the size of tabIntents before this tab's intent is added, so it equals that
        // intent's index; the third call gets 2.
        indicator.setTag ( Integer.valueOf ( tabIntents.size() ) );
        indicator.setOnClickListener ( this );
        tabBar.addView ( indicator );
        Intent intent = new Intent ( this, cls );
        // The tag names the screen inside tabManager.
        intent.putExtra ( "launcher_tab", tag );
        tabIntents.add ( intent );
        return badge;
    }

    @Override
    public void onClick ( View v )
    {
        // Only tab indicators carry an Integer tag; clicks on other views are ignored.
        if ( v.getTag() instanceof Integer )
        {
            switchTab ( ( (Integer) v.getTag() ).intValue() );
        }
    }

    /**
     * Shows the tab's screen, starting it the first time; the others stay paused.
     */
    private void switchTab ( int index )
    {
        // Out-of-range indices and the current tab are a no-op, so tapping the selected tab again
        // does nothing.
        if ( index < 0 || index >= tabIntents.size() || index == currentTab )
        {
            return;
        }
        Intent intent = tabIntents.get ( index );
        // The tag is the id, so a repeat visit asks tabManager for the same screen; in single mode
        // the screen shown before is paused.
        Window window = tabManager.startActivity ( intent.getStringExtra ( "launcher_tab" ), intent );
        // The old screen is removed first, so tabContent holds only one screen.
        tabContent.removeAllViews();
        // When no window comes back, the content stays empty but currentTab and the indicator
        // selection still move to the index.
        if ( null != window )
        {
            View screen = window.getDecorView();
            screen.setVisibility ( View.VISIBLE );
            screen.setFocusableInTouchMode ( true );
            ( (ViewGroup) screen ).setDescendantFocusability ( ViewGroup.FOCUS_AFTER_DESCENDANTS );
            tabContent.addView ( screen, new FrameLayout.LayoutParams (
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );
            screen.requestFocus();
        }
        // The selected flag on each indicator picks the matching StateListDrawable icon built in
        // addTab.
        currentTab = index;
        for ( int i = 0; i < tabBar.getChildCount(); i++ )
        {
            tabBar.getChildAt ( i ).setSelected ( i == index );
        }
    }

    /**
     * A group message notification opens the group tab (2), another one the chat log tab (0).
     */
    private boolean selectTab ( Intent intent )
    {
        // With no extra, nothing changes and false tells onCreate to fall back to tab 0.
        if ( null == intent || !intent.hasExtra ( NOTIFICATION_KEY ) )
        {
            return false;
        }
        // Only the value 1 maps to the group tab at index 2; any other value, including the
        // default 0, maps to 0.
        switchTab ( 1 == intent.getIntExtra ( NOTIFICATION_KEY, 0 ) ? 2 : 0 );
        return true;
    }

    @Override
    protected void onNewIntent ( Intent intent )
    {
        super.onNewIntent ( intent );
        // setIntent makes later getIntent calls return this intent instead of the one the activity
        // was created with.
        setIntent ( intent );
        // The return value is ignored here, so an intent without the extra leaves the current tab
        // as it is.
        selectTab ( intent );
    }

    /**
     * Message 9 runs the update check, message 10 switches the push service on.
     */
    final void checkUpdateAndInstallPush2()
    {
        if ( null != updateHandler )
        {
            // Both go to the same handler in this order, so the update check (9) is handled before
            // the push step (10).
            updateHandler.sendEmptyMessage ( 9 );
            updateHandler.sendEmptyMessage ( 10 );
        }
    }

    /**
     * True when the update server named a push agent that is missing or older than its version;
     * the download then uses that address.
     */
    final boolean isPushAgentUpgradable()
    {
        // A null or blank address returns false without looking up the package.
        if ( null == GlobalState.pushAgentUrl || 0 == GlobalState.pushAgentUrl.trim().length() )
        {
            return false;
        }
        boolean upgradable = false;
        try
        {
            PackageInfo info = getPackageManager().getPackageInfo ( PUSH_AGENT_PACKAGE, 0 );
            // Only a positive compareVersion result, with the installed versionName as the first
            // argument, counts as upgradable; zero or negative does not.
            upgradable = 0 < CommonUtil.compareVersion ( info.versionName,
                    GlobalState.pushAgentVersion );
        }
        catch ( PackageManager.NameNotFoundException e )
        {
            // A push agent that is not installed always counts as upgradable.
            upgradable = true;
        }
        if ( upgradable )
        {
            // Side effect only on a true result: the download key is set to the push agent
            // address.
            GlobalState.apkFileKey = GlobalState.pushAgentUrl;
        }
        return upgradable;
    }

    /**
     * Deletes a package left by an earlier update download.
     */
    final void removeApk()
    {
        // The path is plain string concatenation, so lastTabId must end with a separator; "/x/"
        // plus "a.apk" gives "/x/a.apk".
        if ( null != lastTabId )
        {
            File apk = new File ( lastTabId + GlobalState.apkName );
            if ( apk.exists() )
            {
                apk.delete();
            }
        }
    }

    /**
     * The register prompt (message 8): register now, with the privacy statement ticked, or later.
     */
    final void showForcedUpdateDialog()
    {
        // Returns early while a prompt is already showing, so repeated message 8 never stacks two
        // prompts.
        if ( null != secretDialog && secretDialog.isShowing() )
        {
            return;
        }
        View customView = LayoutInflater.from ( this ).inflate (
                R.layout.verif_landing_dialog, null, false );
        TextView statement = (TextView) customView.findViewById ( R.id.secret_statement );
        statement.setText ( R.string.login_declatation );
        statement.setOnClickListener ( new LauncherDeclarationListener ( this ) );
        ImageView readIcon = (ImageView) customView.findViewById ( R.id.read_secret );
        // The icon is built from isSecretRead, so a rebuilt prompt keeps the tick state.
        readIcon.setImageResource ( isSecretRead ? R.drawable.ico_choose_on : R.drawable.ico_choose );
        // Both the icon and the have_read view get toggle listeners bound to the same icon, so
        // either one flips the tick.
        readIcon.setOnClickListener ( new LauncherToggleListener ( this, readIcon ) );
        customView.findViewById ( R.id.have_read ).setOnClickListener (
                new LauncherToggleListenerB ( this, readIcon ) );
        secretDialog = new SolnoraDialogBuilder ( this )
                .setTitleRes ( R.string.title_alert_regist )
                .setNotCancelable()
                .setCustomView ( customView )
                .setKeepOpenOnPositive()
                .setPositiveButton ( getString ( R.string.button_regist_now ),
                        new ConfirmLoginClickListener ( this ) )
                .setNegativeButton ( getString ( R.string.business_cancel ),
                        new RegisterLaterClickListener ( this ) )
                .setOnKeyListener ( new LauncherKeyDismissListener ( this ) )
                .create();
        secretDialog.show();
    }

    final void startActivityOf ( Class< ? > cls, boolean forResult, int requestCode )
    {
        // Passes null as the second argument and false as the last one.
        launchActivity ( cls, null, forResult, requestCode, false );
    }

    @Override
    protected void onActivityResult ( int requestCode, int resultCode, Intent data )
    {
        super.onActivityResult ( requestCode, resultCode, data );
        // 100: the login started from the register prompt.
        if ( 100 == requestCode && -1 != CommonUtil.getLoginState ( appContext ) )
        {
            checkUpdateAndInstallPush2();
        }
    }

    /**
     * 1 update, 3 forced update, 4 push agent, 2 update error, 5 no SD card, 6 SD card full,
     * 8 bad package, 10 old version installed; other ids go to the base class.
     */
    @Override
    public Dialog onCreateDialog ( int id )
    {
        // Ids 1 and 4 share DialogKeyListener; id 3 is not cancelable and uses ExitKeyListener
        // instead.
        switch ( id )
        {
            case 1:
                return new SolnoraDialogBuilder ( this )
                        .setTitleRes ( R.string.update_ok )
                        .setCustomView ( updateContentView() )
                        .setPositiveButtonRes ( R.string.business_ok,
                                new UpdateDownloadClickListener ( this ) )
                        .setNegativeButtonRes ( R.string.business_cancel,
                                new CancelDialogClickListener ( this ) )
                        .setOnKeyListener ( new DialogKeyListener ( this ) ).create();
            // Forced update: the cancel button uses DismissAndExitClickListener instead of a plain
            // cancel.
            case 3:
                return new SolnoraDialogBuilder ( this )
                        .setTitleRes ( R.string.update_ok )
                        .setNotCancelable()
                        .setCustomView ( updateContentView() )
                        .setPositiveButtonRes ( R.string.business_ok,
                                new ForcedUpdateClickListener ( this ) )
                        .setNegativeButtonRes ( R.string.business_cancel,
                                new DismissAndExitClickListener ( this ) )
                        .setOnKeyListener ( new ExitKeyListener ( this ) ).create();
            case 4:
                return new SolnoraDialogBuilder ( this )
                        .setTitleRes ( R.string.launcher_pushagent_title )
                        .setMessageRes ( R.string.launcher_pushagent_message )
                        .setPositiveButtonRes ( R.string.business_ok,
                                new ApkDownloadClickListener ( this ) )
                        .setNegativeButtonRes ( R.string.business_cancel,
                                new DismissClickListener ( this ) )
                        .setOnKeyListener ( new DialogKeyListener ( this ) ).create();
            // The four error dialogs differ only in message and OK listener; errorDialog builds
            // the rest.
            case 2:
                return errorDialog ( R.string.update_error_message,
                        new LauncherExitDialogListener ( this ) );
            case 5:
                return errorDialog ( R.string.download_sdcard_no,
                        new ExitOrDismissClickListener ( this ) );
            case 6:
                return errorDialog ( R.string.download_sdcard_lowmemory,
                        new LauncherExitConfirmListener ( this ) );
            case 8:
                return errorDialog ( R.string.update_apk_error_message,
                        new ExitOrDismissRetryClickListener ( this ) );
            case 10:
                return new SolnoraDialogBuilder ( this )
                        .setTitleRes ( R.string.dialog_title )
                        .setMessageRes ( R.string.launcher_uninstall_message )
                        .setPositiveButtonRes ( R.string.business_ok,
                                new LauncherUninstallListener ( this ) )
                        .setNegativeButtonRes ( R.string.business_cancel,
                                new LauncherDismissListener ( this ) )
                        .setOnKeyListener ( new DialogKeyListener ( this ) ).create();
            // Ids without a case here, such as 7 or 9, go to the base class.
            default:
                return super.onCreateDialog ( id );
        }
    }

    private Dialog errorDialog ( int messageId, android.content.DialogInterface.OnClickListener ok )
    {
        return new SolnoraDialogBuilder ( this )
                .setTitleRes ( R.string.update_error_title )
                .setMessageRes ( messageId )
                .setPositiveButtonRes ( R.string.business_ok, ok )
                .setOnKeyListener ( GlobalState.backKeyListener ).create();
    }

    private View updateContentView()
    {
        // The text is filled with three arguments: the latest version, the normal or forced label
        // (normal only when defaultSlot is 0), and the server description or a default string when
        // it is null.
        View content = LayoutInflater.from ( this ).inflate ( R.layout.update_content, null, false );
        ( (TextView) content.findViewById ( R.id.update_content ) ).setText ( getString (
                R.string.update_check_message, GlobalState.latestVersion,
                getString ( 0 == ServerConfig.defaultSlot
                        ? R.string.update_normal : R.string.update_force ),
                null == GlobalState.updateDescription ? getString ( R.string.update_description )
                        : GlobalState.updateDescription ) );
        return content;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The resumed tab screens follow this activity's resume.
        tabManager.dispatchResume();
        // Dialog codes that came while another screen was on top are handled now.
        if ( hasPendingMessages )
        {
            hasPendingMessages = false;
            // The replay runs over a copy and the list is cleared first, so codes added to
            // pendingMessages during the replay are kept for a later resume and not lost.
            ArrayList<Integer> pending = new ArrayList<Integer> ( pendingMessages );
            pendingMessages.clear();
            for ( Integer what : pending )
            {
                updateHandler.sendEmptyMessage ( what );
            }
        }
        // Both badges are refreshed on every resume, since counts may have changed while the
        // screen was hidden.
        badgeHandler.sendEmptyMessage ( 1111 );
        badgeHandler.sendEmptyMessage ( 1112 );
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // isFinishing is passed so the tab screens are told whether the pause is the final one.
        tabManager.dispatchPause ( isFinishing() );
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Stop is forwarded so the tab screens are stopped along with this one.
        tabManager.dispatchStop();
    }

    @Override
    protected void onSaveInstanceState ( Bundle outState )
    {
        super.onSaveInstanceState ( outState );
        // Only a non-null tab state is nested; onCreate handles a missing key by passing null.
        Bundle tabsState = tabManager.saveInstanceState();
        if ( null != tabsState )
        {
            outState.putBundle ( TABS_STATE, tabsState );
        }
    }

    @Override
    protected void onDestroy()
    {
        // The tab screens are destroyed before the registrations and timers are torn down.
        tabManager.dispatchDestroy ( isFinishing() );
        HandlerRegistry.unregister ( HandlerRegistry.slot14 );
        HandlerRegistry.unregister ( HandlerRegistry.DUMMY_HANDLER );
        if ( null != updateTask )
        {
            updateTask.cancel();
            // Clearing the reference keeps a finished task from being cancelled twice.
            updateTask = null;
        }
        if ( null != retryTask )
        {
            retryTask.cancel();
            retryTask = null;
        }
        if ( packageReceiverRegistered )
        {
            // The flag is cleared before the attempt, so no later call tries again even if it
            // throws.
            packageReceiverRegistered = false;
            try
            {
                // PackageChangeReceiver may already have unregistered itself.
                unregisterReceiver ( packageReceiver );
            }
            catch ( IllegalArgumentException e )
            {
                // The exception is only logged; teardown goes on to super.onDestroy.
                Logger.debug ( "Launcher", "package receiver already unregistered" );
            }
        }
        super.onDestroy();
    }
}
