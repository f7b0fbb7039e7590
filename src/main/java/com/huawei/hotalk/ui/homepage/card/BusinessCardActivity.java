/*
 * Profile-card screen for the signed-in user, showing their own profile. loadUserInfo copies
 * GlobalState.selfProfile into the working ProfileInfo "card", requesting a vCard when the profile
 * is missing or has no nickname, and refreshCardView then paints the card and avatar. Edits flow
 * through the click and dialog listeners, which show uploadDialog, arm saveTask as a timeout and
 * submit a vCard. onResult then either confirms through the handler or rolls "card" back from
 * GlobalState. Camera and crop results land in onActivityResult, which posts the recompressed
 * avatar bitmap to the handler as message 5.
 */
package com.huawei.hotalk.ui.homepage.card;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvitro.android.util.log.Logger;
import com.solnora.R;
import com.huawei.hotalk.config.AppConstants;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.handler.HandlerRegistry;
import com.huawei.hotalk.iflayer.base.RequestState;
import com.huawei.hotalk.iflayer.base.ResultCallback;
import com.huawei.hotalk.iflayer.roster.RosterWorker;
import com.huawei.hotalk.iflayer.contact.ContactManagerImpl;
import com.huawei.hotalk.logic.avatar.AvatarCache;
import com.huawei.hotalk.logic.contact.LocalContactCache;
import com.huawei.hotalk.logic.model.ContactRecord;
import com.huawei.hotalk.logic.model.ProfileInfo;
import com.huawei.hotalk.logic.pinyin.ContactInfoManager;
import com.huawei.hotalk.ui.SolnoraActivity;
import com.huawei.hotalk.util.CommonUtil;
import com.huawei.hotalk.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.TimerTask;
import java.util.Vector;

public class BusinessCardActivity extends SolnoraActivity implements ResultCallback {
	private TextView nameView;
	private TextView sexView;
	private TextView hottalkNumView;
	private TextView callNumView;
	private TextView emailView;
	private TextView lnameView;
	private TextView birthdayView;
	private TextView addressView;
	private TextView companyView;
	private TextView schoolView;
	/**
	 * Working copy of the profile. loadCardFromConfig fills it from GlobalState.selfProfile and
	 * saveCardToConfig copies it back, so the two field lists must stay in step.
	 */
	ProfileInfo card = new ProfileInfo();
	/**
	 * Stay -1 until refreshCardView parses a birthday; the month is stored zero-based, so
	 * "1990-05-17" gives 1990, 4 and 17.
	 */
	int birthYear = -1, birthMonth = -1, birthDay = -1;
	/**
	 * Shared with SaveFieldListener, which creates and shows it directly; dismissUploadDialog
	 * closes it once a result arrives.
	 */
	ProgressDialog uploadDialog;
	private RelativeLayout titleLayout;
	private ImageView headImage;
	private TextView titleView = null;
	/**
	 * Timeout task for the pending upload; onResult cancels it on either outcome so it cannot fire
	 * after the reply.
	 */
	TimerTask saveTask = null;
	/**
	 * Appended directly to the external storage directory path, so it must carry its own leading
	 * separator.
	 */
	String photoFileName;
	/**
	 * Target of both the crop output and the saved PNG; case 10001 of onActivityResult sets it,
	 * and cases 10002 and 10003 read it.
	 */
	File photoFile;
	private SoftReference cachedBitmapRef;
	InputMethodManager inputMethodManager;
	TextWatcher textWatcher;

	public BusinessCardActivity() {
	}

	/**
	 * Can be called whether or not a dialog was ever created, so result paths need no checks of
	 * their own.
	 */
	final void dismissUploadDialog() {
		if (uploadDialog != null && uploadDialog.isShowing())
			uploadDialog.dismiss();
	}

	static byte[] readFileBytes(String path) {
		return read(path);
	}

	/**
	 * Falls back to the stored "solnora_id" when the global id is empty; if that is empty too,
	 * nothing happens. A vCard is requested only when online and either no profile exists or its
	 * nickname is empty.
	 */
	final void loadUserInfo() {
		if (TextUtils.isEmpty(GlobalState.solnoraId))
			GlobalState.solnoraId = getSharedPreferences("SolnoRa_Properties", 0)
					.getString("solnora_id", "");
		if (!TextUtils.isEmpty(GlobalState.solnoraId)) {
			// The profile is loaded from ContactInfoManager only when none is cached, so later
			// resumes reuse the same global object.
			if (GlobalState.selfProfile == null) {
				GlobalState.selfProfile = ContactInfoManager.getInstance(this)
						.getProfile(GlobalState.solnoraId);
			}
			// With a profile, the card is filled first and a vCard is still fetched if the
			// nickname is empty. Without one, the vCard request is the only way to get data, and
			// it happens only when online.
			if (GlobalState.selfProfile != null) {
				loadCardFromConfig();
				if (TextUtils.isEmpty(GlobalState.selfProfile.nickName)
						&& GlobalState.networkConnected) {
					ContactManagerImpl.getInstance().requestVCard(GlobalState.jid);
				}
			} else if (GlobalState.networkConnected) {
				ContactManagerImpl.getInstance().requestVCard(GlobalState.jid);
			}
		}
	}
	
	/**
	 * Returns null if the file cannot be opened or read; errors are only printed. The buffer is
	 * sized by available() before one read call fills it.
	 */
	private static byte[] read(String path) {
		byte[] bytes = null;
		try {
			FileInputStream is = new FileInputStream(path);
			bytes = new byte[is.available()];
			is.read(bytes);
			is.close();
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return bytes;
	}

	final void refreshCardView() {
		// The profile's own encoded avatar wins; otherwise the avatar is looked up through a
		// contact record.
		if (GlobalState.selfProfile != null && GlobalState.selfProfile.avatar != null) {
			avatarBitmap = StringUtil.decodeBitmap(StringUtil.decode(GlobalState.selfProfile.avatar));
			headImage.setImageBitmap(avatarBitmap);
		} else {
			// Clears any record from an earlier refresh so the lookup below always starts fresh.
			if (avatarRecord != null) {
				avatarRecord = null;
			}
			if (avatarRecord == null && GlobalState.selfProfile != null) {
				avatarRecord = LocalContactCache.getInstance(super.appContext)
						.findContactBySolnoraId(GlobalState.selfProfile.jabberId);
				// The Solnora-id lookup is tried first; if it finds nothing, the lookup falls back
				// to the phone number through findContactOrRemote.
				if (null == avatarRecord) {
					avatarRecord = LocalContactCache
							.getInstance(super.appContext).findContactOrRemote(GlobalState.selfProfile.phone);
				}
				// A synthetic record mapping phone to jabber id lets AvatarCache still try a
				// lookup when no contact matched.
				if (null == avatarRecord) {
					avatarRecord = new ContactRecord();
					avatarRecord.aliases.put(GlobalState.selfProfile.phone, GlobalState.selfProfile.jabberId);
				}
			}
			// A null bitmap means no avatar is cached, so the default list icon is shown.
			avatarBitmap = AvatarCache.getInstance(super.appContext).getAvatar(avatarRecord);
			if (avatarBitmap != null)
				headImage.setImageBitmap(avatarBitmap);
			else
				headImage.setImageResource(R.drawable.icon_avatar_list);
		}
		if (card != null) {
			if (card.nickName != null)
				nameView.setText(card.nickName);
			else
				nameView.setText(R.string.business_name);
			// "1" shows woman, "0" shows man; any other value, or null, shows the placeholder
			// label.
			if (card.gender != null) {
				if (card.gender.equals("1")) {
					sexView.setText(R.string.sex_woman);
				} else if (card.gender.equals("0")) {
					sexView.setText(R.string.sex_man);
				} else {
					sexView.setText(R.string.business_sex);
				}
			} else {
				sexView.setText(R.string.business_sex);
			}
			hottalkNumView.setText(String.valueOf(card.jabberId));
			if (card.phone != null) {
				// The prefix is stripped and the default country code is prepended. If the code
				// were 86 and the stripped number 5551234, the view would show +865551234.
				String phone = StringUtil.stripPhonePrefix(card.phone);
				String displayPhone = "+" + AppConstants.defaultCountryCode
						+ phone;
				callNumView.setText(displayPhone);
			}
			if (card.email != null)
				emailView.setText(card.email);
			if (card.signatureText != null)
				lnameView.setText(card.signatureText);
			if (card.birthday != null && card.birthday.length() > 0) {
				birthdayView.setText(card.birthday);
				String birthday = card.birthday;
				try {
					// The expected form is year-month-day. A short value such as "1990" sets only
					// birthYear before the index error is caught, so the month and day keep their
					// earlier values.
					String[] birthdays = birthday.split("-");
					birthYear = Integer.parseInt(birthdays[0]);
					birthMonth = Integer.parseInt(birthdays[1]) - 1;
					birthDay = Integer.parseInt(birthdays[2]);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (card.locality != null)
				addressView.setText(card.locality);
			if (card.organization != null)
				companyView.setText(card.organization);
			if (card.school != null)
				schoolView.setText(card.school);
		}
	}

	/**
	 * GlobalState.selfProfile must be non-null. The avatar is copied only when set, so a card
	 * without one never erases the stored avatar.
	 */
	final void saveCardToConfig() {
		GlobalState.selfProfile.nickName = card.nickName;
		GlobalState.selfProfile.gender = card.gender;
		GlobalState.selfProfile.jabberId = card.jabberId;
		GlobalState.selfProfile.phone = card.phone;
		GlobalState.selfProfile.email = card.email;
		GlobalState.selfProfile.birthday = card.birthday;
		GlobalState.selfProfile.signatureText = card.signatureText;
		GlobalState.selfProfile.locality = card.locality;
		GlobalState.selfProfile.organization = card.organization;
		GlobalState.selfProfile.school = card.school;
		if (card.avatar != null)
			GlobalState.selfProfile.avatar = card.avatar;
		GlobalState.selfProfile.version = card.version;
		GlobalState.selfProfile.photo = card.photo;
	}

	/**
	 * Mirror of saveCardToConfig; onResult calls it on a failed upload to discard the unconfirmed
	 * edits held in "card".
	 */
	final void loadCardFromConfig() {
		card.nickName = GlobalState.selfProfile.nickName;
		card.gender = GlobalState.selfProfile.gender;
		card.jabberId = GlobalState.selfProfile.jabberId;
		card.phone = GlobalState.selfProfile.phone;
		card.email = GlobalState.selfProfile.email;
		card.birthday = GlobalState.selfProfile.birthday;
		card.signatureText = GlobalState.selfProfile.signatureText;
		card.locality = GlobalState.selfProfile.locality;
		card.organization = GlobalState.selfProfile.organization;
		card.school = GlobalState.selfProfile.school;
		if (GlobalState.selfProfile.avatar != null)
			card.avatar = GlobalState.selfProfile.avatar;
		card.version = GlobalState.selfProfile.version;
		card.photo = GlobalState.selfProfile.photo;
	}

	/**
	 * Replaces any earlier dialog reference; back-key handling is delegated to
	 * GlobalState.backKeyListener.
	 */
	final void showProgress() {
		uploadDialog = new ProgressDialog(this);
		uploadDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		uploadDialog.setMessage(getResources()
				.getString(R.string.business_card_uploading));
		uploadDialog.setOnKeyListener(GlobalState.backKeyListener);
		uploadDialog.show();
	}

	// Builds a gallery pick intent that crops the chosen image into photoFile
	static Intent buildPickIntent(BusinessCardActivity businesscardactivity) {
		Intent intent = new Intent("android.intent.action.PICK");
		intent.setType("image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", GlobalState.avatarSize);
		intent.putExtra("outputY", GlobalState.avatarSize);
		// photoFile must already be assigned, because the picker writes the cropped image to this
		// URI.
		intent.putExtra("output", Uri.fromFile(businesscardactivity.photoFile));
		intent.putExtra("outputFormat", "JPEG");
		return intent;
	}

	@Override
	public final void onResult(int what, RequestState requestState) {
		// Only RosterWorker requests are handled; other callbacks from ContactManagerImpl are
		// ignored.
		if (requestState != null && requestState instanceof RosterWorker) {
			Message msg = new Message();
			switch (requestState.getState()) {
			// State 1 is treated as the end of a vCard upload, with what == 0 meaning success.
			case 1:
				if (what == 0) {
					dismissUploadDialog();
					if (saveTask != null)
						saveTask.cancel();
					// On success, message 10026 is posted so the handler can update the UI on its
					// own thread.
					msg.what = 10026;
					handler.sendMessage(msg);
				} else {
					dismissUploadDialog();
					if (saveTask != null)
						saveTask.cancel();
					// On failure, the card is reverted to the last confirmed profile before the
					// network toast is shown.
					loadCardFromConfig();
					Toast.makeText(this, getResources().getString(R.string.internet_tag), Toast.LENGTH_SHORT).show();
				}
				break;
			// State 2 with what == 0 triggers a refresh only when the reply's listener jabber id
			// equals the user's own id.
			case 2:
				if (what == 0) {
					RosterWorker rosterworker = (RosterWorker) requestState;
					// GlobalState.solnoraId must be non-null here.
					if (rosterworker.listener != null && GlobalState.solnoraId
							.equals(rosterworker.listener.jabberId)) {
						msg.what = 10005;
						handler.sendMessage(msg);
					}
				}
				break;
			}
		}
	}

	/**
	 * Runs a BusinessCardShowKeyboardTask for the given field after 1000 ms on the shared timer.
	 * The task is not stored, so it cannot be cancelled like saveTask.
	 */
	protected final void scheduleSave(EditText editText) {
		TimerTask timertask = new BusinessCardShowKeyboardTask(this, editText);
		GlobalState.timer.schedule(timertask, 1000L);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Bitmap mbitmap = null;
		Logger.debug("BusinessCardActivity", "onActivityResult");
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			// Camera result: the captured file is handed to the system crop activity, whose result
			// comes back as request 10002.
			case 10001:
				Logger.debug("BusinessCardActivity", "拍照后剪切头像---");
				photoFile = new File(Environment.getExternalStorageDirectory()
						+ photoFileName);
				Uri imageUri = Uri.fromFile(photoFile);
				Intent intent = new Intent("com.android.camera.action.CROP");
				intent.setDataAndType(imageUri, "image/*");
				intent.putExtra("crop", "true");
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				intent.putExtra("outputX", GlobalState.avatarSize);
				intent.putExtra("outputY", GlobalState.avatarSize);
				// With return-data set, the cropped bitmap comes back in the result extras rather
				// than as a file.
				intent.putExtra("return-data", true);
				startActivityForResult(intent,
						10002);
					break;
			// Writes the returned bitmap over photoFile as PNG, where the quality argument has no
			// effect. The file is then recompressed and the bitmap is posted as message 5. It
			// relies on photoFile having been set by the earlier 10001 pass.
			case 10002:
				Logger.debug("BusinessCardActivity", "拍照后对图片进行剪裁处理并保存头像上传到服务器---");
				Bundle extras = data.getExtras();
				cachedBitmapRef = null;
				if (extras != null) {
					cachedBitmapRef = new SoftReference((Bitmap) extras.getParcelable("data"));
					if (cachedBitmapRef != null) {
						try {
							FileOutputStream fileoutputstream = new FileOutputStream(
									photoFile);
							if (cachedBitmapRef.get() != null)
								((Bitmap) cachedBitmapRef.get()).compress(
										Bitmap.CompressFormat.PNG, 100, fileoutputstream);
							fileoutputstream.close();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				// Posting happens only when the file exists and the view was created; a failed
				// recompress posts nothing.
				if (photoFile.exists() && headImage != null) {
					try {
						mbitmap = CommonUtil.recompressFile(
										photoFile.getAbsolutePath());
					} catch (FileNotFoundException e2) {
						e2.printStackTrace();
					}
					if (mbitmap != null) {
						Message msg = new Message();
						msg.what = 5;
						msg.obj = mbitmap;
						handler.sendMessage(msg);
					}
				}
				break;
			// The image already sits in photoFile, written there by the picker's "output" extra,
			// so it is only recompressed and posted.
			case 10003:
				if (photoFile.exists() && headImage != null) {
					mbitmap = null;
					try {
						mbitmap = CommonUtil
								.recompressFile(photoFile.getAbsolutePath());
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					if (mbitmap != null) {
						Message msg = new Message();
						msg.what = 5;
						msg.obj = mbitmap;
						handler.sendMessage(msg);
					}
				}
				break;
			default:
				break;
			}
		}
	}

	private final int minPadding = 16;
	private final int maxPadding = 32;
	private final int avatarWidth = 64;
	private final int avatarHeight = 64;
	private final int iconWidth = 64;
	private final int iconHeight = 64;
	private int sampleRate = 4;
	private final int maxRetries = 5;
	private final int maxLength = 100;
	/**
	 * Reset and rebuilt on each refreshCardView that has no profile avatar.
	 */
	private ContactRecord avatarRecord = null;
	private Bitmap avatarBitmap = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.debug("BussinessCardActivity", "--onCreate--");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.business_card);
		titleView = ((TextView) findViewById(R.id.title_text));
		titleView.setText(R.string.business_mybusiness);
		titleLayout = ((RelativeLayout) findViewById(R.id.title_layout));
		// The title bar height scales with density relative to 1.5: at density 1.5 it is 65 px, at
		// 3.0 it is 130 px.
		double density = GlobalState.density;
		density /= 1.5D;
		ViewGroup.LayoutParams tTitle = titleLayout
				.getLayoutParams();
		tTitle.height = (int) (65D * density);
		titleLayout.setLayoutParams(tTitle);
		Bitmap titleImage = BitmapFactory.decodeResource(getResources(),
				R.drawable.bg_bar_top);
		// The top-bar image is tiled in both directions to fill the resized title layout.
		BitmapDrawable tileDrawable = new BitmapDrawable(titleImage);
		tileDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		tileDrawable.setDither(true);
		titleLayout.setBackgroundDrawable(tileDrawable);
		nameView = (TextView) findViewById(R.id.bcard_name_edit_txt);
		sexView = (TextView) findViewById(R.id.bcard_sex_edit_txt);
		hottalkNumView = (TextView) findViewById(R.id.bcard_hottalk_num_edit_txt);
		callNumView = (TextView) findViewById(R.id.bcard_call_num_edit_txt);
		emailView = (TextView) findViewById(R.id.bcard_email_edit_txt);
		lnameView = (TextView) findViewById(R.id.bcard_lname_edit_txt);
		birthdayView = (TextView) findViewById(R.id.bcard_birthday_edit_txt);
		addressView = (TextView) findViewById(R.id.bcard_address_edit_txt);
		companyView = (TextView) findViewById(R.id.bcard_company_edit_txt);
		schoolView = (TextView) findViewById(R.id.bcard_school_edit_txt);
		RelativeLayout nameRelayout = (RelativeLayout) findViewById(R.id.bcard_name_input_layout);
		RelativeLayout sexRelayout = (RelativeLayout) findViewById(R.id.bcard_sex_input_layout);
		LinearLayout emailRelayout = (LinearLayout) findViewById(R.id.bcard_email_layout);
		LinearLayout lnameRelayout = (LinearLayout) findViewById(R.id.bcard_lname_layout);
		RelativeLayout birthdayRelayout = (RelativeLayout) findViewById(R.id.bcard_birthday_layout);
		LinearLayout addressRelayout = (LinearLayout) findViewById(R.id.bcard_address_layout);
		LinearLayout companyRelayout = (LinearLayout) findViewById(R.id.bcard_company_layout);
		LinearLayout schoolRelayout = (LinearLayout) findViewById(R.id.bcard_school_layout);
		headImage = (ImageView) findViewById(R.id.bcard_head_img);
		nameRelayout.setOnClickListener(clickListener);
		sexRelayout.setOnClickListener(clickListener);
		emailRelayout.setOnClickListener(clickListener);
		lnameRelayout.setOnClickListener(clickListener);
		birthdayRelayout.setOnClickListener(clickListener);
		addressRelayout.setOnClickListener(clickListener);
		companyRelayout.setOnClickListener(clickListener);
		schoolRelayout.setOnClickListener(clickListener);
		headImage.setOnClickListener(clickListener);
		CommonUtil.createDirectory("/sdcard/solnora/head");
		// The activity is added to the global message vector, registered for contact-manager
		// callbacks and registers its handler under key 4. onDestroy undoes all three.
		if (GlobalState.messageVector == null)
			GlobalState.messageVector = new Vector();
		GlobalState.messageVector.add(this);
		ContactManagerImpl.getInstance().addCallback(this);
		HandlerRegistry.register(4, handler);
	}

	@Override
	protected void onDestroy() {
		// Unregistering first stops callbacks and key-4 messages from reaching a destroyed
		// activity.
		ContactManagerImpl.getInstance().removeCallback(this);
		HandlerRegistry.unregister(4);
		GlobalState.messageVector.remove(this);
		super.onDestroy();
	}

	/**
	 * Created with the instance, before onCreate runs, so it is ready when registered there.
	 */
	public BusinessCardHandler handler = new BusinessCardHandler(this);

	@Override
	protected void onResume() {
		// The profile is reloaded before the view is refreshed, so the view reflects the latest
		// GlobalState on every resume.
		loadUserInfo();
		refreshCardView();
		super.onResume();
		CommonUtil.startSolnoraService(this, "0");
	}

	/**
	 * Built at construction, so the listener exists before onCreate attaches it to the field
	 * layouts.
	 */
	private View.OnClickListener clickListener = new BusinessCardClickListener(
			this);
}
