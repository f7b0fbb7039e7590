/*
 * Runs the app's settings screen: it reads each stored option from a private SharedPreferences
 * file, shows it as a toggle icon or label, and writes the flipped value back when its row is
 * tapped. onCreate binds the views and registers this activity with SettingsImpl and
 * ContactManagerImpl for results. It also registers mainHandler with HandlerRegistry under key 8,
 * applies the current text sizes and calls loadSettings; onResume calls refreshHeader to redraw
 * the name, phone and avatar. Taps go through onClick, which either edits prefs directly or opens
 * a dialog through showDialogById. Ringtone picks come back in onActivityResult, and asynchronous
 * settings and roster replies arrive in onResult. The find-me toggle shares searchProgress and
 * searchTimeoutTask between onClick, onResult and a timer task, and onDestroy removes the two
 * result registrations made in onCreate.
 */
package com.huawei.hotalk.ui.system;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvitro.android.util.log.Logger;
import com.solnora.R;
import com.huawei.hotalk.config.AppConstants;
import com.huawei.hotalk.config.ConfigSource;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.config.ServerConfig;
import com.huawei.hotalk.handler.HandlerRegistry;
import com.huawei.hotalk.iflayer.base.RequestState;
import com.huawei.hotalk.iflayer.base.ResultCallback;
import com.huawei.hotalk.iflayer.roster.RosterWorker;
import com.huawei.hotalk.iflayer.contact.ContactManagerImpl;
import com.huawei.hotalk.iflayer.settings.SettingsResultEvent;
import com.huawei.hotalk.iflayer.dispatch.SettingsImpl;
import com.huawei.hotalk.logic.avatar.AvatarCache;
import com.huawei.hotalk.logic.contact.LocalContactCache;
import com.huawei.hotalk.logic.model.ContactRecord;
import com.huawei.hotalk.logic.notification.RemindMessageManager;
import com.huawei.hotalk.logic.upsms.UpSmsRegisterManager;
import com.huawei.hotalk.settings.XmppConnectionManager;
import com.huawei.hotalk.ui.SolnoraActivity;
import com.huawei.hotalk.ui.alertdialog.SolnoraDialog;
import com.huawei.hotalk.ui.alertdialog.SolnoraDialogBuilder;
import com.huawei.hotalk.ui.homepage.card.BusinessCardActivity;
import com.huawei.hotalk.ui.message.ManageSimMessages;
import com.huawei.hotalk.util.CommonUtil;
import com.huawei.hotalk.util.SolnoRaPrefs;
import com.huawei.hotalk.util.LinkSpan;
import com.huawei.hotalk.util.MediaUtil;
import com.huawei.hotalk.util.StringUtil;

import java.io.FileNotFoundException;
import java.util.TimerTask;

/**
 * Settings screen. Each toggle is stored in the "SolnoRa_Properties" preferences and mirrored in
 * its icon. Asynchronous settings and roster results are also handled here.
 */
public class SettingsActivity extends SolnoraActivity implements View.OnClickListener,
		ResultCallback {
	private RelativeLayout appendSmsLayout = null;

	private ImageView appendSmsImage = null;

	private RelativeLayout encryptionLayout = null;

	private ImageView encryptionImage = null;

	private RelativeLayout smsReportLayout = null;

	private ImageView smsReportImage = null;
	
	private ImageView mmsImage = null;

	private RelativeLayout mmsReportLayout = null;

	private ImageView mmsReportImage = null;

	private RelativeLayout mmsReadReportLayout = null;

	private ImageView mmsReadReportImage = null;

	private RelativeLayout mmsAutoRetrievalLayout = null;

	private ImageView mmsAutoRetrievalImage = null;
	
	private View mmsAutoRetrievalDivider = null;

	private RelativeLayout mmsRoamingLayout = null;

	private ImageView mmsRoamingImage = null;
	
	private View mmsRoamingDivider = null;
	
	private TextView mmsRoamingText = null;
	
	private RelativeLayout mmsSettingLayout = null;

    /**
     * Shows the current SMS signature; loadSettings fills it from "custom_sms_signature", falling
     * back to the default signature string.
     */
    TextView signatureText = null;

	private RelativeLayout searchVersionLayout = null;

	private RelativeLayout useHelpLayout = null;

	private RelativeLayout feedbackLayout = null;

	private RelativeLayout aboutLayout = null;

	private Button logoutButton = null;

	private RelativeLayout searchEnableLayout = null;

	private ImageView findMeImage = null;

	private ImageView headImage = null;

	private RelativeLayout myCardLayout = null;

	private TextView nameText = null;

	private TextView phoneText = null;

	private TextView verifyText = null;
	
	private RelativeLayout mmsEnableLayout = null;

	private TextView moveSceneText = null;

	private RelativeLayout moveSceneLayout = null;

	private TextView currentBellText = null;

	private RelativeLayout soundNowLayout = null;
	
	private View soundDivider = null;
	
	private View vibrateDivider = null;

	private RelativeLayout textSizeLayout = null;

	private TextView textSizeText = null;

	private RelativeLayout simSmsLayout = null;

	private final String logTag = "SettingsActivity";

	/**
	 * Last avatar bitmap decoded for the header; refreshHeader checks it after its branches to
	 * decide whether to fall back to the default avatar icon.
	 */
	private Bitmap headBitmap = null;

	final private int loginRequestCode = 101;
	
	/**
	 * Request code passed with the ringtone chooser in showDialogById and matched in
	 * onActivityResult to read the picked sound.
	 */
	final private int ringtoneRequestCode = 10002;
	private final int settingRequestCode=10006;

	/**
	 * Dialog id that makes showDialogById start the system ringtone picker instead of building a
	 * dialog.
	 */
	final private int ringtonePickCode = 102;

	final private int moveSceneDialogCode = 2012;
	
	private final int sendSuccessWhat = 1;

	/**
	 * Index of the selected vibrate option in R.array.move_sence; -1 until loadSettings reads it,
	 * and a stored -1 is replaced by 1 and saved.
	 */
	int vibrateScene = -1;

	/**
	 * Index into R.array.text_size_select, defaulting to 1 when nothing is stored; the same 0 to 2
	 * range is what applyTextSizeLevel expects.
	 */
	int textSizeIndex = -1;
	
	/**
	 * Copy of textSizeIndex taken when the text size dialog opens, before any item in it is
	 * chosen.
	 */
	int savedTextSizeIndex = -1;
	
	/**
	 * Default returned for "remind_message_ring_uri" when no ringtone was ever saved; loadSettings
	 * then falls back to the system notification sound.
	 */
	private final String noValue = "-1";

	/**
	 * Stored as the ringtone value when the picker returns no URI, so the silent choice survives a
	 * restart and is shown with the modeDefault label.
	 */
	private final String silentRingValue = "0";
	
	/**
	 * Current notification sound; passed as the pre-selected entry when the picker opens, and left
	 * null after a silent pick.
	 */
	private Uri ringtoneUri = null;

	SolnoraDialog verifyDialog = null;
	
	SolnoraDialog signatureDialog = null;
	
	final private int logoutDialogCode = 103;

	/**
	 * Set when the logout button is tapped so that repeated taps don't stack a second confirmation
	 * dialog; onCreate resets it to false.
	 */
	boolean isLoggingOut = false;

	/**
	 * Decides whether the agreement checkbox in the verify dialog starts checked (true) or
	 * unchecked.
	 */
	boolean isAgreed = true;
	
	/**
	 * Contact used to look up the header avatar; it is resolved once in refreshHeader and reused
	 * on later resumes.
	 */
	private ContactRecord headContact = null;

	/**
	 * The four ids below are dialog ids for showDialogById, each selecting one error dialog with
	 * its own dismiss listener.
	 */
	final private int sdcardMissingCode = 6;
	final private int sdcardLowMemoryCode = 7;
	final private int apkErrorCode = 8;
	final private int updateErrorCode = 9;
	/**
	 * Handle on "SolnoRa_Properties", assigned in onCreate before loadSettings runs; every method
	 * that reads or writes settings uses it.
	 */
	SharedPreferences prefs = null;
	/**
	 * Pending timeout for a find-me change; it is scheduled in onClick and cleared by
	 * cancelSearchTask when a successful reply arrives.
	 */
	private TimerTask searchTimeoutTask = null;
	TimerTask pendingTask = null;
	private final int shortTimeout = 5 * 1000;
	/**
	 * Delay in milliseconds (10 × 1000 = 10 000) before the find-me timeout task runs.
	 */
	private int longTimeout = 10 * 1000;
	String pendingSignature = "";
	/**
	 * Characters left for the signature, computed when the edit dialog opens as the maximum length
	 * minus the stored text length.
	 */
	int remainSignatureCount = 0;
	
	/**
	 * Draws the roaming-retrieval row from two flags: parent is auto retrieval and child is
	 * roaming retrieval. With parent on, the text is black and the icon plainly on or off. With
	 * parent off, the text turns grey (0xFF999999) and a checked child shows the ash icon instead,
	 * e.g. parent false and child true gives ico_choose_ash.
	 */
	private void updateMmsRoamingState(boolean parent, boolean child) {
		if (parent) {
			this.mmsRoamingText.setTextColor(Color.BLACK);
			if (child) {
				this.mmsRoamingImage.setImageDrawable(getResources().getDrawable(R.drawable.ico_choose_on));
			} else {
				this.mmsRoamingImage.setImageDrawable(getResources().getDrawable(R.drawable.ico_choose));
			}
		} else {
			this.mmsRoamingText.setTextColor(0xFF999999);
			if (child) {
				this.mmsRoamingImage.setImageDrawable(getResources().getDrawable(R.drawable.ico_choose_ash));
			} else {
				this.mmsRoamingImage.setImageDrawable(getResources().getDrawable(R.drawable.ico_choose));
			}
		}
	}
	
	final void refreshHeader() {

		// A login state of -1 counts as not verified: the else branch hides name and phone and
		// shows the verify prompt with the default avatar.
		if (-1 != CommonUtil.getLoginState(appContext)) {
			verifyText.setVisibility(View.GONE);
			nameText.setVisibility(View.VISIBLE);
			phoneText.setVisibility(View.VISIBLE);
			if (GlobalState.businessCard != null) {

				// name
				if (GlobalState.businessCard.name == null
						|| "".equals(GlobalState.businessCard.name)) {
					// An empty or missing card name falls back to the generic business name
					// string.
					nameText.setText(R.string.business_name);
				} else {
					nameText.setText(GlobalState.businessCard.name);
				}
				// phone
				if (GlobalState.businessCard.phoneNumber != null
						&& !"".equals(GlobalState.businessCard.phoneNumber)) {
					// The stored number is first reduced to its local form, then prefixed with "+"
					// and the default country code, so the header always shows the international
					// form.
					String phone = StringUtil
							.toLocalNumber(GlobalState.businessCard.phoneNumber);
					String countryCode = "+" + AppConstants.defaultCountryCode;
					phone = countryCode + phone;
					phoneText.setText(phone);
				}
				// picture
				if (GlobalState.businessCard.photoPath != null) {
					// A photo path on the card takes priority over the contact avatar; if the file
					// is missing, the bitmap becomes null and the default icon is set further
					// down.
					try {
						headBitmap = CommonUtil
								.recompressFile(StringUtil
										.toFilePath(GlobalState.businessCard.photoPath));
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						headBitmap = null;
					}
					headImage.setImageBitmap(headBitmap);
				} else {
					// The contact for the avatar is looked up only once and then reused across
					// onResume calls. The lookup tries the solnora id, then the phone number, and
					// finally builds a bare record mapping the phone number to the user id.
					if (headContact == null && GlobalState.businessCard != null) {
						// Lookups run in order and each is tried only while headContact is still
						// null: by solnora id first, then by phone number through
						// findContactOrRemote.
						headContact = LocalContactCache.getInstance(
								appContext).findContactBySolnoraId(
								GlobalState.businessCard.userId);
						if (headContact == null) {
							headContact = LocalContactCache.getInstance(
									appContext).findContactOrRemote(
									GlobalState.businessCard.phoneNumber);
						}
						if (headContact == null
								&& GlobalState.businessCard.phoneNumber != null) {

							// The fallback record maps the card's phone number to its user id in
							// aliases, which is enough for AvatarCache to key the avatar.
							headContact = new ContactRecord();
							headContact.aliases.put(
									GlobalState.businessCard.phoneNumber,
									GlobalState.businessCard.userId);
						}
					}
					// A null result from the avatar cache selects the default list avatar instead
					// of an empty image.
					headBitmap = AvatarCache.getInstance(appContext)
							.getAvatar(headContact);

					if (headBitmap == null) {
						headImage.setImageResource(R.drawable.icon_avatar_list);
					} else {
						headImage.setImageBitmap(headBitmap);
					}
				}
			}
			// Also covers a logged-in user with no business card yet and a photo file that failed
			// to decode, leaving the default avatar in place.
			if (headBitmap == null) {
				headImage.setImageResource(R.drawable.icon_avatar_list);
			}
		} else {
			headImage.setImageResource(R.drawable.icon_avatar_list);
			nameText.setVisibility(View.GONE);
			phoneText.setVisibility(View.GONE);
			verifyText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Runs a shell command through Runtime.exec and blocks until it exits. It returns false if
	 * starting or waiting throws, and true otherwise, because the exit status is not checked.
	 */
	static boolean runCommand(String cmd) {
		Process process = null;
		try {
			process = Runtime.getRuntime().exec(cmd);
			process.waitFor();
		} catch (Exception e) {
			return false;
		} finally {
			try {
				// Runs even when exec threw and process is still null; the resulting
				// NullPointerException is caught and printed here, so the false return is kept.
				process.destroy();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	final void refreshSearchEnable() {
		// A missing "search_enable" value is treated as "1", so the find-me icon starts checked
		// until the server reports otherwise.
		String searchEnable = prefs.getString("search_enable", "1");
		findMeImage.setImageDrawable(getResources().getDrawable(
				TextUtils.equals("1", searchEnable) ? R.drawable.ico_choose_on
						: R.drawable.ico_choose));
	}
	
	final void showTextSizeLabel(int index) {
		// Builds the label as the fixed title followed by the chosen array item; index must lie
		// within R.array.text_size_select or the lookup throws.
		String[] textSizeArray = this.getResources().getStringArray(
				R.array.text_size_select);
		String textSizeTitle = getString(R.string.str_text_size_set);
		this.textSizeText.setText(textSizeTitle + textSizeArray[index]);
	}

	/**
	 * Indices into R.array.remind_message_ring: loadSettings and onActivityResult use modeNone for
	 * the system default sound, modeDefault for silent and modeSecondary for any other picked
	 * sound.
	 */
	private final int modeNone = 0;

	private final int modeDefault = 1;

	private final int modeSecondary = 2;

	private final int modeThird = 3;

	private void showRingtoneLabel(int mode) {
		String[] strArray = this.getResources().getStringArray(
				R.array.remind_message_ring);
		this.currentBellText.setText(strArray[mode]);
	}

	/**
	 * 根据id弹出相应的对话框
	 */
	final void showDialogById(int id) {
		// Each id either starts an activity for a result or builds and shows a dialog; unknown ids
		// do nothing.
		switch (id) {
		case ringtonePickCode:
				// The picker lists notification sounds and offers both the default and a silent
				// entry while hiding DRM sounds; the chosen URI comes back in onActivityResult
				// under ringtoneRequestCode.
				Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);   
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);   
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_INCLUDE_DRM, false); 
				if (ringtoneUri != null) {
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, ringtoneUri);
				} else {
					// An explicit null existing URI opens the picker with nothing pre-selected.
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri)null);
				}
				this.startActivityForResult(Intent.createChooser(intent, "Select music"), ringtoneRequestCode);
			break;
		case sdcardMissingCode:
			// The SD-card and update error dialogs are built on GlobalState.context rather than
			// this activity, and each one gets its own listener for the OK button.
			SolnoraDialogBuilder downloadFailedBuilder = new SolnoraDialogBuilder(
					GlobalState.context);
			downloadFailedBuilder
					.setTitleRes(R.string.update_error_title)
					.setMessageRes(R.string.download_sdcard_no)
					.setPositiveButtonRes(R.string.business_ok,
							new DismissOrFinishListener(this))
					.setOnKeyListener(GlobalState.backKeyListener).create()
					.show();
			break;
		case sdcardLowMemoryCode:
			SolnoraDialogBuilder updateOutSizeBuilder = new SolnoraDialogBuilder(
					GlobalState.context);
			updateOutSizeBuilder
					.setTitleRes(R.string.update_error_title)
					.setMessageRes(R.string.download_sdcard_lowmemory)
					.setPositiveButtonRes(R.string.business_ok,
							new SettingsDismissOrExitClickListener(this))
					.setOnKeyListener(GlobalState.backKeyListener).create()
					.show();
			break;
		case apkErrorCode:
			SolnoraDialogBuilder apkErrorBuilder = new SolnoraDialogBuilder(
					GlobalState.context);
			apkErrorBuilder
					.setTitleRes(R.string.update_error_title)
					.setMessageRes(R.string.update_apk_error_message)
					.setPositiveButtonRes(R.string.business_ok,
							new SettingsDismissOrExitRetryClickListener(this))
					.setOnKeyListener(GlobalState.backKeyListener).create()
					.show();
			break;
		case updateErrorCode:
			SolnoraDialogBuilder updateFailedBuilder = new SolnoraDialogBuilder(
					GlobalState.context);
			updateFailedBuilder.setTitleRes(R.string.update_error_title)
					.setMessageRes(R.string.update_error_message)
					.setPositiveButtonRes(R.string.business_ok,
							new SettingsDismissOrExitAltClickListener(this))
					.create().show();
			break;
		case verifyUpLoadingDialog:
			// The spinner was created in onCreate; it is shown only if not already visible, and
			// the version check task then runs in the background.
			if (versionDialog != null && !versionDialog.isShowing()) {
				versionDialog.show();
			}
			final SettingsVersionCheckTask checkTask = new SettingsVersionCheckTask(
					this);
			checkTask.execute();
			break;
		case logoutDialogCode:
			// Confirmation for logout: OK runs LogoutClickListener and Cancel runs
			// ConfirmDismissListener.
			SolnoraDialogBuilder logoutDialogBuilder = new SolnoraDialogBuilder(
					this);
			logoutDialogBuilder
					.setMessageRes(R.string.setting_dialog_message)
					.setTitleRes(R.string.setting_logout)
					.setPositiveButtonRes(R.string.business_ok,
							new LogoutClickListener(this))
					.setNegativeButtonRes(R.string.business_cancel,
							new ConfirmDismissListener(this)).create().show();
			break;
		case moveSceneDialogCode:
			// The single-choice list opens with vibrateScene checked, so the stored vibrate option
			// is highlighted.
			new SolnoraDialogBuilder(this)
					.setTitleRes(R.string.setting_move_sence_dialog_title)
					.setSingleChoiceItems(R.array.move_sence, vibrateScene,
							new VibrateModeListener(this))
					.setNegativeButtonRes(R.string.business_cancel,
							new DismissListener(this)).create().show();
			break;
		default:
			break;
		}

	}

	// 按所选档位设置各处字号, 通知相关界面并保存
	final void applyTextSizeLevel(int level) {
		switch (level) {
		case 0:
			GlobalState.nameTextSize = 20.0F;
			GlobalState.chatTextSize = 16.0F;
			GlobalState.timeTextSize = 12.0F;
			GlobalState.chatBodyTextSize = 18.7F;
			GlobalState.chatTimeTextSize = 10.7F;
			GlobalState.setNameTextSize = 18.7F;
			GlobalState.setTypeTextSize = 17.3F;
			GlobalState.setSmallTextSize = 13.3F;
			break;
		case 1:
			GlobalState.nameTextSize = 18.0F;
			GlobalState.chatTextSize = 14.5F;
			GlobalState.timeTextSize = 11.5F;
			GlobalState.chatBodyTextSize = 17.0F;
			GlobalState.chatTimeTextSize = 10.0F;
			GlobalState.setNameTextSize = 17.3F;
			GlobalState.setTypeTextSize = 16.0F;
			GlobalState.setSmallTextSize = 12.0F;
			break;
		case 2:
			GlobalState.nameTextSize = 15.0F;
			GlobalState.chatTextSize = 13.5F;
			GlobalState.timeTextSize = 10.0F;
			GlobalState.chatBodyTextSize = 14.2F;
			GlobalState.chatTimeTextSize = 8.0F;
			GlobalState.setNameTextSize = 16.0F;
			GlobalState.setTypeTextSize = 14.7F;
			GlobalState.setSmallTextSize = 11.5F;
			break;
		default:
			break;
		}
		// The same empty message (9900) goes to handler keys 5, 20 and 10 so that those registered
		// screens pick up the new sizes.
		HandlerRegistry.sendEmpty(5, 9900);
		HandlerRegistry.sendEmpty(20, 9900);
		HandlerRegistry.sendEmpty(10, 9900);
		// Each size is committed in its own edit, so all eight keys end up stored for the next
		// start even though they are written one by one.
		prefs.edit().putFloat("NAME_TEXT_SIZE", GlobalState.nameTextSize).commit();
		prefs.edit().putFloat("CHAT_TEXT_SIZE", GlobalState.chatTextSize).commit();
		prefs.edit().putFloat("TIME_TEXT_SIZE", GlobalState.timeTextSize).commit();
		prefs.edit().putFloat("CHATBODY_TEXT_SIZE", GlobalState.chatBodyTextSize).commit();
		prefs.edit().putFloat("CHATTIME_TEXT_SIZE", GlobalState.chatTimeTextSize).commit();
		prefs.edit().putFloat("SET_NAME_TEXT_SIZE", GlobalState.setNameTextSize).commit();
		prefs.edit().putFloat("SET_TYPE_TEXT_SIZE", GlobalState.setTypeTextSize).commit();
		prefs.edit().putFloat("SET_SMALL_TEXT_SIZE", GlobalState.setSmallTextSize).commit();
	}
	
	/**
	 * 更新新版本的弹出框
	 */
	ProgressDialog versionDialog;
	
	/**
	 * Dialog id that makes showDialogById show versionDialog and start a version check.
	 */
	final private int verifyUpLoadingDialog = 3;

	ProgressDialog checkDialog;
	
	ProgressDialog loadingDialog;

	final void dismissSearchDialog() {
		// Safe to call when no search has ever started, since a null or hidden dialog is left
		// alone.
		if (searchProgress != null && searchProgress.isShowing()) {
			searchProgress.dismiss();
		}
	}
	
	/**
	 * 设置/取消 查找功能时的进度框
	 */
	private ProgressDialog searchProgress = null;

	/**
	 * Message sent to mainHandler when a roster update for the user's own solnora id completes.
	 */
	private final int shortReadValue = 1;

	final void cancelSearchTask() {
		// Cancels the pending find-me timeout, if any, and clears the field so that onClick can
		// schedule a new one; calling it with no pending task does nothing.
		if (searchTimeoutTask != null) {
			if (!searchTimeoutTask.cancel()) {
				searchTimeoutTask.cancel();
			}
		}

		searchTimeoutTask = null;
	}
	
	/**
	 * Handler bound to this activity through UpdateMessageHandler.
	 */
	Handler timerHandler = new UpdateMessageHandler(
			this);
	
	/**
	 * Registered in HandlerRegistry under key 8 in onCreate, so the result codes that onResult
	 * sends to key 8 and the messages from onClick all arrive here.
	 */
	SettingsMessageHandler mainHandler = new SettingsMessageHandler(
			this);
	
	/**
	 * Applies the three GlobalState settings sizes: setTypeTextSize for row titles,
	 * setNameTextSize for the card name and verify prompt, and setSmallTextSize for detail lines.
	 * Each findViewById result is used without a null check, so every id here must exist in
	 * R.layout.settings.
	 */
	final void applyTextSizes() {
		
		//bussiness card
		TextView textBussinessTitle = (TextView)findViewById(R.id.TextView02);
		TextView textBussinessName = (TextView)findViewById(R.id.name);
		TextView textBusinessNumber = (TextView)findViewById(R.id.phoneNum);
		TextView textBussinessRight = (TextView)findViewById(R.id.yanzheng);
		textBussinessTitle.setTextSize(GlobalState.setTypeTextSize);
		textBussinessName.setTextSize(GlobalState.setNameTextSize);
		textBusinessNumber.setTextSize(GlobalState.setTypeTextSize);
		textBussinessRight.setTextSize(GlobalState.setNameTextSize);
		
		//sms signature
		TextView textSmsSignature = (TextView)findViewById(R.id.message_ex_invite);
		TextView textSmsSignature2 = (TextView)findViewById(R.id.textview_signature);
		TextView textSmsSignatureContent = (TextView)findViewById(R.id.signature_content);
		textSmsSignature.setTextSize(GlobalState.setTypeTextSize);
		textSmsSignature2.setTextSize(GlobalState.setTypeTextSize);
		textSmsSignatureContent.setTextSize(GlobalState.setTypeTextSize);

		//push message
		TextView textPushTitle = (TextView)findViewById(R.id.textview_remind2);
		TextView textPushSms = (TextView)findViewById(R.id.setting_sms_notification);
		TextView textPushRingtone = (TextView)findViewById(R.id.remind_sound);
		TextView textPushRight = (TextView)findViewById(R.id.setting_sms_notification_detial);
		TextView textPushRingtoneNow = (TextView)findViewById(R.id.current_bell);
		TextView textPushMove = (TextView)findViewById(R.id.remind_move_scene);
		TextView textPushMoveRight = (TextView)findViewById(R.id.setting_virbate_notification_detial);
		TextView textPushMove2 = (TextView)findViewById(R.id.when_move);
		TextView textPushQuickReply = (TextView)findViewById(R.id.setting_quickreply);
		TextView textPushRingtoneRight = (TextView)findViewById(R.id.setting_ring_notification_detial);
		textPushTitle.setTextSize(GlobalState.setTypeTextSize);
		textPushSms.setTextSize(GlobalState.setTypeTextSize);
		textPushRingtone.setTextSize(GlobalState.setTypeTextSize);
		textPushRingtoneNow.setTextSize(GlobalState.setTypeTextSize);
		textPushMove.setTextSize(GlobalState.setTypeTextSize);
		textPushMoveRight.setTextSize(GlobalState.setSmallTextSize);
		textPushRingtoneRight.setTextSize(GlobalState.setSmallTextSize);

		textPushMove2.setTextSize(GlobalState.setTypeTextSize);
		textPushQuickReply.setTextSize(GlobalState.setTypeTextSize);

		textPushRight.setTextSize(GlobalState.setSmallTextSize);
		
		//sms setting
		TextView textMsgSetting = (TextView)findViewById(R.id.textview_mms);
		TextView textMsgSettingTitle1 = (TextView)findViewById(R.id.text_sms_report);
		TextView textMsgSettingDetial = (TextView)findViewById(R.id.text_sms_report_small);
		TextView textMsgSettingTitle2 = (TextView)findViewById(R.id.setting_mms_report_ditail);
		TextView textMsgSettingDeitial2 = (TextView)findViewById(R.id.text_mms_report_small);
		TextView textMsgSettingTitle3 = (TextView)findViewById(R.id.setting_mms_read_report_ditail);
		TextView textMsgSettingDetial3 = (TextView)findViewById(R.id.text_mms_read_report_small);
		TextView textMsgSettingTitle4 = (TextView)findViewById(R.id.text_mms);
		TextView textMsgSettingDetial4 = (TextView)findViewById(R.id.text_mms_detial);
		TextView textMsgSettingdetial5 = (TextView)findViewById(R.id.message_ex_invite_detial);
		textMsgSetting.setTextSize(GlobalState.setTypeTextSize);
		textMsgSettingTitle1.setTextSize(GlobalState.setTypeTextSize);
		textMsgSettingDetial.setTextSize(GlobalState.setSmallTextSize);
		textMsgSettingTitle2.setTextSize(GlobalState.setTypeTextSize);
		textMsgSettingDeitial2.setTextSize(GlobalState.setSmallTextSize);
		textMsgSettingTitle3.setTextSize(GlobalState.setTypeTextSize);
		textMsgSettingDetial3.setTextSize(GlobalState.setSmallTextSize);
		textMsgSettingTitle4.setTextSize(GlobalState.setTypeTextSize);
		textMsgSettingDetial4.setTextSize(GlobalState.setSmallTextSize);

		textMsgSettingdetial5.setTextSize(GlobalState.setSmallTextSize);

		
		//sim card
		TextView textSimCardTitle = (TextView)findViewById(R.id.sim_sms_text);
		TextView textSimCardDetial = (TextView)findViewById(R.id.sim_sms_detial);
		TextView textMmsAutoTitle = (TextView)findViewById(R.id.mms_auto_retrieval_text);
		TextView textMmsAutoDetial = (TextView)findViewById(R.id.mms_auto_retrieval_detial);
		TextView textMmsRoamingTitle = (TextView)findViewById(R.id.mms_retrieval_during_roaming_text);
		TextView textMmsRoamingDetial = (TextView)findViewById(R.id.mms_retrieval_during_roaming_detial);
		TextView textMmsSettingTitle = (TextView)findViewById(R.id.mms_setting_text);
		textSimCardTitle.setTextSize(GlobalState.setTypeTextSize);
		textSimCardDetial.setTextSize(GlobalState.setSmallTextSize);
		textMmsAutoTitle.setTextSize(GlobalState.setTypeTextSize);
		textMmsAutoDetial.setTextSize(GlobalState.setSmallTextSize);
		textMmsRoamingTitle.setTextSize(GlobalState.setTypeTextSize);
		textMmsRoamingDetial.setTextSize(GlobalState.setSmallTextSize);
		textMmsSettingTitle.setTextSize(GlobalState.setTypeTextSize);

		
		//text size 
		TextView textShowTextTitle = (TextView)findViewById(R.id.show_set);
		TextView textTextSizeTitle = (TextView)findViewById(R.id.text_size_textview);
		textShowTextTitle.setTextSize(GlobalState.setTypeTextSize);
		textTextSizeTitle.setTextSize(GlobalState.setTypeTextSize);

		//account setting
		TextView textAccountTitle = (TextView)findViewById(R.id.textview_account);
		TextView textAccountTitle2 = (TextView)findViewById(R.id.text_find_me);
		TextView textAccountTitle3 = (TextView)findViewById(R.id.txt_message_encryption);
		textAccountTitle.setTextSize(GlobalState.setTypeTextSize);
		textAccountTitle2.setTextSize(GlobalState.setTypeTextSize);
		textAccountTitle3.setTextSize(GlobalState.setTypeTextSize);

		//other
		TextView textOtherTitle = (TextView)findViewById(R.id.textview_other);
		TextView textOtherTitle2 = (TextView)findViewById(R.id.help_textview);
		TextView textOtherTitle3 = (TextView)findViewById(R.id.find_new_version);
		TextView textOtherTitle4 = (TextView)findViewById(R.id.feedback_textview);
		TextView textOtherTitle5 = (TextView)findViewById(R.id.textview1_about);

		textOtherTitle.setTextSize(GlobalState.setTypeTextSize);
		textOtherTitle2.setTextSize(GlobalState.setTypeTextSize);
		textOtherTitle3.setTextSize(GlobalState.setTypeTextSize);
		textOtherTitle4.setTextSize(GlobalState.setTypeTextSize);
		textOtherTitle5.setTextSize(GlobalState.setTypeTextSize);

		
	}

	/**
	 * Brings every control in line with stored prefs. Most options are read with a default and
	 * then written straight back, so after the first run each key exists and onClick's own
	 * defaults no longer matter. Login state also enables or disables the logout button.
	 */
	public final void loadSettings() {

		if (-1 != CommonUtil.getLoginState(appContext)) {
			logoutButton.setEnabled(true);
			logoutButton.setTextColor(getResources().getColor(R.color.white));
		} else {
			logoutButton.setEnabled(false);
			logoutButton.setTextColor(getResources().getColor(
					R.color.login_btn_text));
		}

		
		this.vibrateScene = prefs.getInt("vibrate_sence", this.vibrateScene);
		// A stored -1 (or no value) means no vibrate option was chosen yet; option 1 is selected
		// and saved.
		if (-1 == this.vibrateScene) {
			this.vibrateScene = 1;
			prefs.edit().putInt("vibrate_sence", this.vibrateScene).commit();
		}
		this.showVibrateLabel(this.vibrateScene);
		
		// Three cases: noValue means never chosen, so the system default notification sound is
		// used; silentRingValue means silent, so RemindMessageManager gets null; anything else is
		// parsed and labelled default or custom.
		String ringUriStr = prefs.getString("remind_message_ring_uri",
				noValue);
		if (!noValue.equals(ringUriStr)) {
			if (silentRingValue.equals(ringUriStr)) {
				RemindMessageManager.getInstance(this).setRingUri((String) null);
				this.showRingtoneLabel(this.modeDefault);
			} else {
				this.ringtoneUri = Uri.parse(ringUriStr);
				if (this.ringtoneUri != null) {
					RemindMessageManager.getInstance(this).setRingUri(this.ringtoneUri.toString());
					if (RingtoneManager.isDefault(this.ringtoneUri)) {
						this.showRingtoneLabel(this.modeNone);
					} else {
						this.showRingtoneLabel(this.modeSecondary);
					}
				}
			}
		} else {
			this.ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			RemindMessageManager.getInstance(this).setRingUri(ringtoneUri.toString());
			this.showRingtoneLabel(this.modeNone);
		}
		
		// The default signature string is shown when the user never saved one.
		String signatureContent = prefs.getString("custom_sms_signature", this.getResources().getString(R.string.message_ex_default_signature));
		this.signatureText.setText(signatureContent);

		boolean isQuickreplyPopupOn = prefs.getBoolean(
				"is_quickreply_popup_on", true);
		// Quick-reply popup and SMS notification default to on; their state is drawn as the view
		// background rather than as the image drawable.
		prefs.edit()
				.putBoolean("is_quickreply_popup_on", isQuickreplyPopupOn)
				.commit();

		this.quickReplyImage
				.setBackgroundResource(isQuickreplyPopupOn ? R.drawable.ico_choose_on
						: R.drawable.ico_choose);

		boolean isSMSNotificationOn = prefs.getBoolean(
				"is_sms_notification_on", true);
		prefs.edit()
				.putBoolean("is_sms_notification_on", isSMSNotificationOn)
				.commit();
		this.smsNotificationImage
				.setBackgroundResource(isSMSNotificationOn ? R.drawable.ico_choose_on
						: R.drawable.ico_choose);
		
		// Append-signature state also controls the signature row: when it is off, the row and its
		// divider are hidden so the signature cannot be edited.
		boolean appendState = prefs.getBoolean("is_append_sms_msg", true);
		prefs.edit().putBoolean("is_append_sms_msg", appendState).commit();
		this.appendSmsImage.setImageDrawable(getResources().getDrawable(appendState ? R.drawable.ico_choose_on
				: R.drawable.ico_choose));
		if (appendState) {
			this.signatureDivider.setVisibility(View.VISIBLE);
			this.signatureLayout.setVisibility(View.VISIBLE);
		} else {
			this.signatureDivider.setVisibility(View.GONE);
			this.signatureLayout.setVisibility(View.GONE);
		}
		
		boolean mmsEnabled = prefs.getBoolean(ServerConfig.mmsEnableKey, true);
		prefs.edit().putBoolean(ServerConfig.mmsEnableKey, mmsEnabled).commit();
		this.mmsImage.setImageDrawable(getResources().getDrawable(mmsEnabled ? R.drawable.ico_choose_on
				: R.drawable.ico_choose));
		
		boolean smsReportEnabled = prefs.getBoolean(ServerConfig.smsReportKey, true);
		prefs.edit().putBoolean(ServerConfig.smsReportKey, smsReportEnabled).commit();
		this.smsReportImage.setImageDrawable(getResources().getDrawable(smsReportEnabled ? R.drawable.ico_choose_on
				: R.drawable.ico_choose));
		
		boolean mmsReportEnabled = prefs.getBoolean(ServerConfig.mmsReportKey, true);
		prefs.edit().putBoolean(ServerConfig.mmsReportKey, mmsReportEnabled).commit();
		this.mmsReportImage.setImageDrawable(getResources().getDrawable(mmsReportEnabled ? R.drawable.ico_choose_on
				: R.drawable.ico_choose));
		
		boolean readReportEnabled = prefs.getBoolean(ServerConfig.mmsReadReportKey, true);
		prefs.edit().putBoolean(ServerConfig.mmsReadReportKey, readReportEnabled).commit();
		this.mmsReadReportImage.setImageDrawable(getResources().getDrawable(readReportEnabled ? R.drawable.ico_choose_on
				: R.drawable.ico_choose));
	
		// With a USER config source, the auto-retrieval and roaming rows are hidden and their
		// prefs are neither read nor written here.
		if (ServerConfig.defaultSource == ConfigSource.USER) {
			this.mmsAutoRetrievalDivider.setVisibility(View.GONE);
			this.mmsAutoRetrievalLayout.setVisibility(View.GONE);
			this.mmsRoamingDivider.setVisibility(View.GONE);
			this.mmsRoamingLayout.setVisibility(View.GONE);
		} else {
			this.mmsAutoRetrievalDivider.setVisibility(View.VISIBLE);
			this.mmsAutoRetrievalLayout.setVisibility(View.VISIBLE);
			this.mmsRoamingDivider.setVisibility(View.VISIBLE);
			this.mmsRoamingLayout.setVisibility(View.VISIBLE);
			boolean autoRetrieval = prefs.getBoolean(ServerConfig.mmsAutoRetrievalKey, true);
			prefs.edit().putBoolean(ServerConfig.mmsAutoRetrievalKey, autoRetrieval).commit();
			this.mmsAutoRetrievalImage.setImageDrawable(getResources().getDrawable(autoRetrieval ? R.drawable.ico_choose_on
					: R.drawable.ico_choose));
			
			// Roaming retrieval defaults to off, unlike the other MMS options which default to on.
			boolean roamingRetrieval = prefs.getBoolean(ServerConfig.mmsRoamingRetrievalKey, false);
			prefs.edit().putBoolean(ServerConfig.mmsRoamingRetrievalKey, roamingRetrieval).commit();
			this.mmsRoamingImage.setImageDrawable(getResources().getDrawable(roamingRetrieval ? R.drawable.ico_choose_on
					: R.drawable.ico_choose));
			
			// Overrides the icon set just above so that the roaming row also reflects whether auto
			// retrieval is on, e.g. greyed out when it is off.
			this.updateMmsRoamingState(autoRetrieval, roamingRetrieval);
		}
		
		// Only the icon is set from this pref here; ServerConfig.encryptionTransfer is updated in
		// onClick when the row is tapped.
		boolean encryptionState = prefs.getBoolean("is_encryption_transfer",
				false);
		this.encryptionImage
				.setImageDrawable(getResources().getDrawable(
						encryptionState ? R.drawable.ico_choose_on
								: R.drawable.ico_choose));
		// When logged in, the find-me icon comes from the local pref and a getPublicInfo request
		// is sent; its reply comes back through onResult.
		if (-1 != CommonUtil.getLoginState(appContext)) {
			this.refreshSearchEnable();
			SettingsImpl.getInstance().getPublicInfo();
		} else {
			findMeImage.setImageDrawable(getResources().getDrawable(
					R.drawable.ico_choose));
		}
		
		this.textSizeIndex = prefs.getInt("set_text_size", this.textSizeIndex);
		// A missing size index defaults to 1, the middle level, and is saved.
		if (-1 == this.textSizeIndex) {
			this.textSizeIndex = 1;
			prefs.edit().putInt("set_text_size", this.textSizeIndex).commit();
		}
		this.showTextSizeLabel(this.textSizeIndex);
	}

	public final void showVibrateLabel(int index) {
		// index must be a valid position in R.array.move_sence; loadSettings passes vibrateScene,
		// which is at least 1 after the -1 check.
		String[] strArray = this.getResources().getStringArray(
				R.array.move_sence);
		this.moveSceneText.setText(strArray[index]);
	}

	/**
	 * 处理异步返回结果
	 */
	@Override
	public final void onResult(int resultCode, final RequestState req) {
		// A completed roster request (state 2) for the user's own solnora id posts shortReadValue
		// to mainHandler. Settings replies in state 21 forward a result code to handler key 8: -24
		// gives 6; -21, -20 and -10 give 7; -1 gives 5; 0 gives 4. A settings state of 20 skips
		// that mapping, any other state returns, and in both 20 and 21 a resultCode of 0 cancels
		// the find-me timeout and closes its spinner.
		final int state = req.getState();
		if (req instanceof RosterWorker) {
			RosterWorker worker = (RosterWorker) req;
			switch (state) {
			case 2:
				if (worker.listener != null) {
					if (worker.listener.solnoraId != null
							&& worker.listener.solnoraId
									.equals(GlobalState.solnoraId)) {
						mainHandler.sendEmptyMessage(shortReadValue);
					}
				}
				break;

			default:
				break;
			}
		}
		if(req instanceof SettingsResultEvent){
			
			switch (state) {
			case 20:
				break;
			case 21:
				Logger.info(logTag, "in setPubInfoRes, resultCode is: "+resultCode);
				
				switch (resultCode) {
				case -24:
					HandlerRegistry.sendEmpty(8, 6);
					break;
				case -21:
				case -20:
				case -10:
					HandlerRegistry.sendEmpty(8, 7);
					break;
				case -1:
					HandlerRegistry.sendEmpty(8, 5);
					break;
				case 0:
					HandlerRegistry.sendEmpty(8, 4);
					break;
				default:
					break;
				}
				break;

			default:
				return;
			}
			
			switch (resultCode) {
			case 0:
				cancelSearchTask();
				dismissSearchDialog();
				break;

			default:
				break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent result) {
		// Request code 100 with RESULT_OK reloads all settings; other codes and results are
		// ignored except the ringtone pick.
		switch (requestCode) {
		case 100:
			switch (resultCode) {
			case RESULT_OK:
				this.loadSettings();
				break;
			default:
				break;
			}
			break;
		case ringtoneRequestCode:
			if (RESULT_OK == resultCode) {
				if (result != null) {
					// A null picked URI means the user chose silent. silentRingValue is stored so
					// that loadSettings shows the same state later, and the sound in
					// RemindMessageManager is cleared.
					this.ringtoneUri = result.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
					if (ringtoneUri == null) {
						SharedPreferences.Editor mEditor = this.prefs.edit();
						mEditor.putString("remind_message_ring_uri", silentRingValue);
						mEditor.commit();
						RemindMessageManager.getInstance(this).setRingUri((String)null);
						showRingtoneLabel(modeDefault);
					} else {
						SharedPreferences.Editor mEditor = this.prefs.edit();
						mEditor.putString("remind_message_ring_uri", this.ringtoneUri.toString());
						mEditor.commit();
						RemindMessageManager.getInstance(this).setRingUri(this.ringtoneUri.toString());
						// A system default URI gets the modeNone label; any other sound gets
						// modeSecondary.
						if (RingtoneManager.isDefault(ringtoneUri)) {
							showRingtoneLabel(modeNone);
						} else {
							showRingtoneLabel(modeSecondary);
						}
					}
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View view) {
		// Toggle rows read the stored value, save its negation and show the icon for the new
		// value, e.g. a stored true saves false and shows choose_off. The defaults passed to
		// getBoolean only apply when loadSettings has not yet written the key.
		int choose_on = R.drawable.ico_choose_on;
		int choose_off = R.drawable.ico_choose;
		switch (view.getId()) {
		case R.id.my_card:
			// When logged in, the business card opens if a card is loaded or the XMPP connection
			// is up, otherwise a server error toast is shown. When not logged in, a verify dialog
			// is built instead.
			if (CommonUtil.getLoginState(appContext) != -1) {
				if (GlobalState.businessCard != null
						|| XmppConnectionManager.getInstance().isConnected()) {
					Intent businessIntent = new Intent(SettingsActivity.this,
							BusinessCardActivity.class);
					startActivity(businessIntent);
				} else {
					Toast.makeText(GlobalState.context,
							this.getResources().getString(R.string.server_error),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				LayoutInflater inflater = LayoutInflater
						.from(GlobalState.context);

				View customView = inflater.inflate(R.layout.verif_landing_dialog,
						null, false);

				TextView secretStatement = (TextView) customView
						.findViewById(R.id.secret_statement);
				ImageView readClause = (ImageView) customView
						.findViewById(R.id.read_secret);

				// The checkbox starts from isAgreed; both the checkbox and its text label toggle
				// it through their listeners.
				if (!isAgreed) {
					readClause.setImageResource(R.drawable.ico_choose);
				} else {
					readClause.setImageResource(R.drawable.ico_choose_on);
				}

				readClause.setOnClickListener(new ToggleOptionClickListener(this,
						readClause));

				TextView agreeText = (TextView) customView.findViewById(R.id.have_read);
				agreeText.setOnClickListener(new ToggleOptionAltClickListener(this,
						readClause));
				
				// The whole declaration text is wrapped in a LinkSpan and the view's click
				// listener opens the declaration.
				SpannableString ss = new SpannableString(getString(R.string.login_declatation));
				ss.setSpan(new LinkSpan(""), 0, getString(R.string.login_declatation).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				secretStatement.setText(ss);
				secretStatement.setOnClickListener(new OpenLoginDeclarationListener(this));

				// The dialog cannot be cancelled and stays open after the positive button, so
				// UpSmsRegisterClickListener decides when to close it.
				this.verifyDialog = new SolnoraDialogBuilder(
						GlobalState.context)
						.setTitleRes(R.string.yanzheng)
						.setNotCancelable()
						.setCustomView(customView)
						.setKeepOpenOnPositive()
						.setPositiveButton(
								getString(R.string.button_regist_now),
								new UpSmsRegisterClickListener(this))
						.setNegativeButton(getString(R.string.business_cancel),
								new DismissTipDialogListener(this)).create();

				verifyDialog.show();
			}
			break;

		case R.id.lay_toggle_sms_notification:
			boolean isSMSNotificationOn = this.prefs.getBoolean("is_sms_notification_on", true);
			prefs.edit()
					.putBoolean("is_sms_notification_on", !isSMSNotificationOn).commit();
			this.smsNotificationImage.setImageDrawable(getResources().getDrawable(
					(isSMSNotificationOn) ? choose_off : choose_on));

				Toast.makeText(
						GlobalState.context,
						getResources().getString(R.string.setting_success),
						Toast.LENGTH_SHORT).show();
				break;
		case R.id.lay_toggle_quickreply:
			boolean isQuickreplyPopupOn = this.prefs.getBoolean(
							"is_quickreply_popup_on", true);
					prefs.edit()
							.putBoolean("is_quickreply_popup_on",
									!isQuickreplyPopupOn).commit();
					this.quickReplyImage
							.setImageDrawable(getResources().getDrawable(
									(isQuickreplyPopupOn) ? choose_off
											: choose_on));
					Toast.makeText(
							GlobalState.context,
							getResources().getString(R.string.setting_success),
							Toast.LENGTH_SHORT).show();
				break;
		case R.id.move_scene:
			this.showDialogById(moveSceneDialogCode);
			break;
		case R.id.sound_now:
			this.showDialogById(ringtonePickCode);
			break;
			
		case R.id.settings_sms_report_enable:
			boolean smsReport = this.prefs.getBoolean(ServerConfig.smsReportKey, false);
			prefs.edit().putBoolean(ServerConfig.smsReportKey, !smsReport).commit();
			this.smsReportImage.setImageDrawable(getResources().getDrawable(smsReport ? choose_off : choose_on));
			showToast(R.string.setting_success);
			break;
			
		case R.id.settings_mms_report:
			boolean mmsReport = this.prefs.getBoolean(ServerConfig.mmsReportKey, false);
			prefs.edit().putBoolean(ServerConfig.mmsReportKey, !mmsReport).commit();
			this.mmsReportImage.setImageDrawable(getResources().getDrawable(mmsReport ? choose_off : choose_on));
			showToast(R.string.setting_success);
			break;
			
		case R.id.settings_mms_read_report:
			boolean readRport = this.prefs.getBoolean(ServerConfig.mmsReadReportKey, false);
			prefs.edit().putBoolean(ServerConfig.mmsReadReportKey, !readRport).commit();
			this.mmsReadReportImage.setImageDrawable(getResources().getDrawable(readRport ? choose_off : choose_on));
			showToast(R.string.setting_success);
			break;
			
		case R.id.append_sms_msg:
			boolean appendMode = this.prefs.getBoolean("is_append_sms_msg", false);
			prefs.edit().putBoolean("is_append_sms_msg", !appendMode).commit();
			this.appendSmsImage.setImageDrawable(getResources().getDrawable(appendMode ? choose_off : choose_on));
			if (!appendMode) {
				signatureDivider.setVisibility(View.VISIBLE);
				signatureLayout.setVisibility(View.VISIBLE);
			} else {
				signatureDivider.setVisibility(View.GONE);
				signatureLayout.setVisibility(View.GONE);
			}
			showToast(R.string.setting_success);
			break;
			
		case R.id.msg_signature:
			LayoutInflater signatureFactory = LayoutInflater.from(GlobalState.context);
			View signatureView = signatureFactory.inflate(R.layout.sms_signature_edit, null, false);
			TextView signatureRemainText = (TextView)signatureView.findViewById(R.id.remain_count);
			EditText signatureInputEdit = (EditText)signatureView.findViewById(R.id.signature_edit);
			String text = prefs.getString("custom_sms_signature", this.getResources().getString(R.string.message_ex_default_signature));
			signatureInputEdit.setText(text);
			// Remaining characters are the limit minus the current text length; e.g. a
			// 70-character limit with a 20-character stored signature shows 50. CharCountWatcher
			// then keeps the count updated while typing.
			this.remainSignatureCount = GlobalState.maxSignatureLength - text.length();
			signatureRemainText.setText(this.remainSignatureCount + "");
			signatureInputEdit.addTextChangedListener(new CharCountWatcher(this, signatureInputEdit, signatureRemainText));
			// The dialog stays open after OK, so SmsSignatureSaveListener decides whether to close
			// it after reading the edit field.
			this.signatureDialog = new SolnoraDialogBuilder(GlobalState.context)
						.setTitleRes(R.string.message_ex_invite_edit_title)
						.setCustomView(signatureView)
						.setKeepOpenOnPositive()
						.setPositiveButton(getString(R.string.business_ok), new SmsSignatureSaveListener(this, signatureInputEdit))
						.setNegativeButton(getString(R.string.business_cancel), new DismissSignatureDialogListener(this))
						.create();
			this.signatureDialog.show();
			break;
			
		case R.id.sim_sms_manager:
			try {
				Intent intent = new Intent(this, ManageSimMessages.class);
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Logger.info(this.logTag, "No Browser to open");
			}
			break;
			
		case R.id.mms_auto_retrieval:
			// After auto retrieval flips, the roaming row is redrawn from the new auto state and
			// the stored roaming value, which greys it out when auto retrieval is now off.
			boolean autoMode = this.prefs.getBoolean(ServerConfig.mmsAutoRetrievalKey, true);
			prefs.edit().putBoolean(ServerConfig.mmsAutoRetrievalKey, !autoMode).commit();
			this.mmsAutoRetrievalImage.setImageDrawable(getResources().getDrawable(autoMode ? choose_off : choose_on));
			this.updateMmsRoamingState(!autoMode, this.prefs.getBoolean(ServerConfig.mmsRoamingRetrievalKey, false));
			showToast(R.string.setting_success);
			break;
			
		case R.id.mms_retrieval_during_roaming:
			// Roaming retrieval can only be toggled while auto retrieval is on; otherwise the tap
			// is ignored without a toast.
			boolean mainMode = this.prefs.getBoolean(ServerConfig.mmsAutoRetrievalKey, true);
			if (mainMode) {
				boolean roamingMode = this.prefs.getBoolean(ServerConfig.mmsRoamingRetrievalKey, false);
				prefs.edit().putBoolean(ServerConfig.mmsRoamingRetrievalKey, !roamingMode).commit();
				this.mmsRoamingImage.setImageDrawable(getResources().getDrawable(roamingMode ? choose_off : choose_on));
				showToast(R.string.setting_success);
			}
			break;
			
		case R.id.mms_setting:
			// Opens the system APN editor on the carrier row returned by MediaUtil; -1 means no
			// row was found, so a toast is shown instead.
			Intent setting = new Intent(Intent.ACTION_EDIT);
			int id = MediaUtil.getMmsCarrierId(this.appContext);
			if (id != -1) {
				setting.setData(Uri.parse("content://telephony/carriers/"+ id));
				setting.setClassName("com.android.settings", "com.android.settings.ApnEditor");
				startActivity(setting);
			} else {
				this.showToast(R.string.mms_setting_null);
			}
			break;
		case R.id.rl_settings_mms_enable:
			boolean mms_enable = prefs.getBoolean(ServerConfig.mmsEnableKey, false);
			prefs.edit().putBoolean(ServerConfig.mmsEnableKey, !mms_enable).commit();
			this.mmsImage.setImageDrawable(getResources().getDrawable(mms_enable ? choose_off : choose_on));
			showToast(R.string.setting_success);
			break;
		case R.id.text_size:
			// The index before the dialog opens is kept in savedTextSizeIndex; the list stays open
			// on item taps, and OK or Cancel are handled by their listeners.
			this.savedTextSizeIndex = this.textSizeIndex;
			new SolnoraDialogBuilder(this)
							.setTitleRes(
									R.string.message_text_size_set)
							.setKeepOpenOnItemClick()
							.setSingleChoiceItems(
									R.array.text_size_select,
									this.textSizeIndex,
									new TextSizeSelectListener(this))
							.setPositiveButtonRes(R.string.business_ok,
									new TextSizeConfirmListener(this))
							.setNegativeButtonRes(
									R.string.business_cancel,
									new SettingsNoOpClickListener(this)).create()
							.show();
			break;

		case R.id.rl_settings_search_enable:

			// Find-me changes need a login; a second tap while the spinner is showing is ignored
			// so only one request is in flight.
			if (-1 != CommonUtil.getLoginState(appContext)) {

				if (searchProgress != null && searchProgress.isShowing()) {
					return;
				}

				searchProgress = new ProgressDialog(this);

				searchProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);

				searchProgress.setMessage(getResources().getString(
						R.string.setting_load));
				searchProgress.setOnKeyListener(GlobalState.backKeyListener);
				searchProgress.show();
				// Without an XMPP connection no request is sent: the spinner is closed and message
				// 6 is posted to mainHandler.
				if (!XmppConnectionManager.getInstance().isConnected()) {
					dismissSearchDialog();
					mainHandler
							.sendEmptyMessage(6);
					return;
				}
				String searchValue = prefs.getString("search_enable", "1");
				
				String pendingValue = "";
				// The requested value is the opposite of the stored one: "0" becomes "1" and
				// anything else, including the default "1", becomes "0"; the pref itself is not
				// written here.
				if (searchValue.equals("0")) {
					pendingValue = "1";
				} else {
					pendingValue = "0";
				}

				SettingsImpl.getInstance().setPublicInfo("1", pendingValue);
				// Any earlier timeout is cancelled before a new SettingsTimeoutTask is scheduled
				// longTimeout ms ahead, so at most one timeout is pending; a successful reply in
				// onResult cancels it.
				this.cancelSearchTask();
				searchTimeoutTask = null;
				searchTimeoutTask = new SettingsTimeoutTask(
						this);
				GlobalState.timer.schedule(searchTimeoutTask, longTimeout);
			} else {
				this.showToast(R.string.not_yanzheng);
			}
			break;

		case R.id.message_encryption:
			boolean isEncryptions = this.prefs.getBoolean(
					"is_encryption_transfer", false);

			// Updates the in-memory ServerConfig flag as well as the pref, so the new value takes
			// effect without reloading settings.
			ServerConfig.encryptionTransfer = (isEncryptions ? false : true);
			prefs.edit()
					.putBoolean("is_encryption_transfer",
							ServerConfig.encryptionTransfer).commit();
			this.encryptionImage.setImageDrawable(getResources().getDrawable(
					(isEncryptions) ? choose_off : choose_on));
			Toast.makeText(GlobalState.context,
					getResources().getString(R.string.setting_success),
					Toast.LENGTH_SHORT).show();
			break;

		case R.id.using_help:
			try {				
				Intent intent = new Intent(this, SettingUseHelpActivity.class);
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Logger.info(this.logTag, "No Browser to open");
			}
			break;

		case R.id.search_new_version:
			showDialogById(verifyUpLoadingDialog);
			break;

		case R.id.mfeedback:
			if (-1 == CommonUtil.getLoginState(appContext)) {
				Toast.makeText(this,
						this.getResources().getString(R.string.not_yanzheng),
						Toast.LENGTH_SHORT).show();
			} else {
				startActivity(new Intent(SettingsActivity.this,
						FeedbackActivity.class));
			}
			break;

		case R.id.about:
			Intent aboutintent = new Intent(SettingsActivity.this,
					SettingsAbout.class);
			startActivity(aboutintent);
			break;

		case R.id.logout_button:
			// The flag blocks repeat taps until something resets it; onCreate sets it back to
			// false.
			if (!this.isLoggingOut) {
				this.isLoggingOut = true;
				this.showDialogById(this.logoutDialogCode);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Quick-reply popup row and its icon; loadSettings draws the icon as a background, and onClick
	 * sets the image.
	 */
	private RelativeLayout quickReplyLayout = null;

	private ImageView quickReplyImage = null;

	/**
	 * SMS notification row and its icon, drawn the same way as the quick-reply pair.
	 */
	private RelativeLayout smsNotificationLayout = null;

	private ImageView smsNotificationImage = null;
	
	/**
	 * Signature row and its divider, shown only while appending the signature is on.
	 */
	private RelativeLayout signatureLayout = null;
	
	private View signatureDivider = null;
	
	@Override
	public void onCreate(Bundle icicle) {
		// Callbacks are registered before any request can be sent; loadSettings may call
		// getPublicInfo, whose reply needs both this callback and handler key 8 registered
		// already.
		super.onCreate(icicle);
		SettingsImpl.getInstance().registerCallback(this);
		ContactManagerImpl.getInstance().addListener(this);
		// SolnoRaPrefs keeps the first context it receives; it is set here only if it has none yet.
		if (SolnoRaPrefs.getContext() == null) {
			SolnoRaPrefs.setContext(SettingsActivity.this.getBaseContext());
		}
		setContentView(R.layout.settings);
		HandlerRegistry.register(8, mainHandler);
		// prefs must be set before loadSettings and before any click handler runs, since both use
		// it without a null check.
		prefs = getSharedPreferences("SolnoRa_Properties", Context.MODE_PRIVATE);

		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.title_layout);
		ViewGroup.LayoutParams params = linearLayout.getLayoutParams();
		// The title bar height is 65 × (density / 1.5), truncated to an int. For example, a
		// density of 1.5 gives 65 px and 3.0 gives 130 px.
		double tmpHeight = GlobalState.density / 1.5;
		params.height = (int) (65 * tmpHeight);
		linearLayout.setLayoutParams(params);
		// The top bar background is the bar bitmap tiled in both directions.
		Bitmap bmp = BitmapFactory.decodeResource(getResources(),
				R.drawable.bg_bar_top);
		BitmapDrawable bmpDraw = new BitmapDrawable(bmp);
		bmpDraw.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		bmpDraw.setDither(true);
		linearLayout.setBackgroundDrawable(bmpDraw);

		// Every view field is bound before applyTextSizes and loadSettings, which use them without
		// null checks.
		this.currentBellText = (TextView) findViewById(R.id.current_bell);
		this.signatureDivider = this.findViewById(R.id.msg_signature_divider);
		this.signatureLayout = (RelativeLayout)this.findViewById(R.id.msg_signature);
		this.signatureText = (TextView)this.findViewById(R.id.signature_content);
		this.quickReplyImage = (ImageView) findViewById(R.id.img_show_quickreply);
		this.quickReplyLayout = (RelativeLayout) findViewById(R.id.lay_toggle_quickreply);
		this.smsNotificationImage = (ImageView) findViewById(R.id.img_show_sms_notification);
		this.smsNotificationLayout = (RelativeLayout) findViewById(R.id.lay_toggle_sms_notification);
		this.appendSmsLayout = (RelativeLayout) this.findViewById(R.id.append_sms_msg);
		this.appendSmsImage = (ImageView) this.findViewById(R.id.Ex_invite_msg);
		this.mmsImage = (ImageView)this.findViewById(R.id.img_mms);
		this.smsReportImage = (ImageView) this.findViewById(R.id.img_sms_report);
		this.encryptionLayout = (RelativeLayout) findViewById(R.id.message_encryption);
		this.encryptionImage = (ImageView) findViewById(R.id.img_message_encryption);
		this.searchVersionLayout = (RelativeLayout) findViewById(R.id.search_new_version);
		this.feedbackLayout = (RelativeLayout) findViewById(R.id.mfeedback);
		this.useHelpLayout = (RelativeLayout) findViewById(R.id.using_help);
		this.aboutLayout = (RelativeLayout) findViewById(R.id.about);
		this.logoutButton = (Button) findViewById(R.id.logout_button);

		((TextView) findViewById(R.id.title_text)).setText(R.string.setting_title);

		this.searchEnableLayout = (RelativeLayout) findViewById(R.id.rl_settings_search_enable);
		this.findMeImage = (ImageView) findViewById(R.id.img_find_me);

		this.headImage = (ImageView) findViewById(R.id.head_img);
		this.myCardLayout = (RelativeLayout) findViewById(R.id.my_card);
		this.nameText = (TextView) this.findViewById(R.id.name);
		this.phoneText = (TextView) this.findViewById(R.id.phoneNum);
		this.verifyText = (TextView) this.findViewById(R.id.yanzheng);
		
		this.mmsEnableLayout = (RelativeLayout)this.findViewById(R.id.rl_settings_mms_enable);
		this.moveSceneLayout = (RelativeLayout) findViewById(R.id.move_scene);
		this.moveSceneText = (TextView) findViewById(R.id.when_move);
		this.soundNowLayout = (RelativeLayout) findViewById(R.id.sound_now);
		this.soundDivider = findViewById(R.id.sound_view);
		this.vibrateDivider = findViewById(R.id.vibrate_view);
		this.smsReportLayout = (RelativeLayout)findViewById(R.id.settings_sms_report_enable);
		this.textSizeLayout = (RelativeLayout) findViewById(R.id.text_size);
		this.textSizeText = (TextView) findViewById(R.id.text_size_textview);
		this.mmsReportLayout = (RelativeLayout)findViewById(R.id.settings_mms_report);
		this.mmsReportImage = (ImageView)findViewById(R.id.img_mms_report);
		this.mmsReadReportLayout = (RelativeLayout)findViewById(R.id.settings_mms_read_report);
		this.mmsReadReportImage = (ImageView)findViewById(R.id.img_mms_read_report);
		this.simSmsLayout = (RelativeLayout)this.findViewById(R.id.sim_sms_manager);
		this.mmsAutoRetrievalDivider = this.findViewById(R.id.mms_auto_retrieval_view);
		this.mmsAutoRetrievalLayout = (RelativeLayout)this.findViewById(R.id.mms_auto_retrieval);
		this.mmsAutoRetrievalImage = (ImageView)this.findViewById(R.id.mms_auto_retrieval_image);
		this.mmsRoamingDivider = this.findViewById(R.id.mms_retrieval_during_roaming_view);
		this.mmsRoamingLayout = (RelativeLayout)this.findViewById(R.id.mms_retrieval_during_roaming);
		this.mmsRoamingImage = (ImageView)this.findViewById(R.id.mms_retrieval_during_roaming_image);
		this.mmsRoamingText = (TextView)this.findViewById(R.id.mms_retrieval_during_roaming_text);
		this.mmsSettingLayout = (RelativeLayout)this.findViewById(R.id.mms_setting);
		
		applyTextSizes();
		
		// One listener (this) handles every row; onClick tells them apart by view id.
		this.signatureLayout.setOnClickListener(this);
		this.useHelpLayout.setOnClickListener(this);
		this.aboutLayout.setOnClickListener(this);
		this.logoutButton.setOnClickListener(this);
		this.searchEnableLayout.setOnClickListener(this);
		this.mmsEnableLayout.setOnClickListener(this);
		this.smsReportLayout.setOnClickListener(this);
		this.appendSmsLayout.setOnClickListener(this);
		this.encryptionLayout.setOnClickListener(this);
		this.searchVersionLayout.setOnClickListener(this);
		this.feedbackLayout.setOnClickListener(this);
		this.quickReplyLayout.setOnClickListener(this);
		this.smsNotificationLayout.setOnClickListener(this);
		this.myCardLayout.setOnClickListener(this);

		this.moveSceneLayout.setOnClickListener(this);
		this.soundNowLayout.setOnClickListener(this);
		this.textSizeLayout.setOnClickListener(this);
		this.mmsReportLayout.setOnClickListener(this);
		this.mmsReadReportLayout.setOnClickListener(this);
		this.mmsAutoRetrievalLayout.setOnClickListener(this);
		this.mmsRoamingLayout.setOnClickListener(this);
		this.mmsSettingLayout.setOnClickListener(this);
		this.simSmsLayout.setOnClickListener(this);
		
		this.loadSettings();
		// The version-check spinner is created once here and reused each time showDialogById gets
		// verifyUpLoadingDialog.
		versionDialog = new ProgressDialog(SettingsActivity.this);
		versionDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		versionDialog.setMessage(getResources().getString(
				R.string.searching_newversion));
		isLoggingOut = false;
	}

	@Override
	protected void onDestroy() {
		// Removes the two result registrations made in onCreate so that replies stop reaching this
		// activity after it is destroyed.
		SettingsImpl.getInstance().unRegisterCallback(this);
		ContactManagerImpl.getInstance().removeListener(this);
		super.onDestroy();
	}

	@Override
	protected void onResume() {		
		super.onResume();		
		// The header is redrawn on every resume so that login or business card changes made on
		// other screens appear when returning here.
		this.refreshHeader();
	}
	final String getAppVersionName() {
		// Returns the versionName from the package manager, or an empty string if the package
		// cannot be found or has no info.
		String versionName = "";
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			if (pi != null) {
				versionName = pi.versionName;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	final void sendRequest() {
		// Registers an UpSmsRegisterCallback bound to this activity with UpSmsRegisterManager,
		// passing false as the flag.
		UpSmsRegisterManager.getInstance(appContext).registerCallback(false,
				new UpSmsRegisterCallback(this));
	}

}
