/*
 * Full-screen player for a chat video, drawn on a SurfaceView through a MediaPlayer. Once the
 * surface exists, a local file or content URI is played. Otherwise a download is requested through
 * SingleChatManager or GroupChatImpl for the item in the static pendingMedia, and onResult
 * forwards progress and completion to handler. In preview mode, send builds a chat message and
 * posts it as message 158 to HandlerRegistry.controller, and the other controls ask before
 * discarding. Playback is prepared asynchronously, and a one-second countdown task runs from
 * onPrepared until showIdleState cancels it.
 */
package com.huawei.hotalk.ui.chat;

import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solnora.R;
import com.huawei.hotalk.config.AppConstants;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.handler.HandlerRegistry;
import com.huawei.hotalk.iflayer.base.RequestState;
import com.huawei.hotalk.iflayer.base.ResultCallback;
import com.huawei.hotalk.iflayer.group.GroupRequest;
import com.huawei.hotalk.iflayer.group.handler.GroupChatImpl;
import com.huawei.hotalk.iflayer.message.MessageRequest;
import com.huawei.hotalk.iflayer.message.handler.SingleChatManager;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.logic.model.OutboxMessage;
import com.huawei.hotalk.ui.SolnoraActivity;
import com.huawei.hotalk.ui.alertdialog.SolnoraDialog;
import com.huawei.hotalk.ui.alertdialog.SolnoraDialogBuilder;
import com.huawei.hotalk.util.CommonUtil;
import com.lorvitro.android.util.log.Logger;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.TimerTask;

public class VideoPlayActivity extends SolnoraActivity implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnPreparedListener, SurfaceHolder.Callback,
		View.OnClickListener, ResultCallback {

	/**
	 * Chat item to show, read in onCreate and surfaceCreated and set back to null in onDestroy.
	 * Only MessageItem and OutboxMessage instances are acted on.
	 */
	public static Object pendingMedia = null;

	private MediaPlayer mediaPlayer;

	private ImageView sendButton;

	private ImageView saveButton;

	private ImageView recorderButton;

	private RelativeLayout bottomLayout;

	private SurfaceView videoView;

	private ImageView replayButton;

	TextView progressPercent;

	TextView timeText;

	private TextView notesText;

	private final String logTag = "VideoPlayActivity";
	private final int streamType = AudioManager.STREAM_MUSIC;

	private String solnoraId = null;
	String videoPath = null;
	private String chatType = null;
	private String chatName = null;
	private String thumbPath = null;
	private boolean preview = false;
	private boolean pendingFlag = false;

	private SurfaceHolder surfaceHolder;

	private SolnoraDialog dialog;

	/**
	 * Length as minutes:seconds, set in onPrepared or, failing that, from file metadata on send. A
	 * null value blocks the send.
	 */
	private String durationText;

	/**
	 * Repeating task on the shared GlobalState.timer; cancelProgressTask stops and clears it.
	 */
	private TimerTask progressTask;

	/**
	 * Whole seconds of the video, set in onPrepared and shown through the video_count string.
	 */
	private int videoCount;

	int duration;

	/**
	 * Removes the video and its thumbnail, skipping null or empty paths and files that no longer
	 * exist.
	 */
	final void deleteVideoFiles() {
		if ((videoPath != null) && (videoPath.length() > 0)) {
			File videoFile = new File(videoPath);
			if (videoFile.exists()) {
				videoFile.delete();
			}
		}
		if ((thumbPath != null) && (thumbPath.length() > 0)) {
			File thumbFile = new File(thumbPath);
			if (thumbFile.exists()) {
				thumbFile.delete();
			}
		}
	}

	/**
	 * Builds the confirmation dialog on GlobalState.context: yes hands exit to VideoExitListener,
	 * and no goes to DialogDismissListener. Callers dismiss and clear any earlier dialog first, so
	 * only one is open.
	 */
	private void showDeleteDialog(boolean exit) {
		dialog = new SolnoraDialogBuilder(GlobalState.context).setTitleRes(
				R.string.dialog_title).setMessageRes(
								R.string.delete_video).setPositiveButtonRes(
						R.string.hotalkdialog_yes,
						new VideoExitListener(this, exit)).setNegativeButtonRes(
						R.string.hotalkdialog_no, new DialogDismissListener(this)).create();
		dialog.show();
	}

	/**
	 * Nulling the field makes the next playVideo build and wire a fresh player.
	 */
	final void releasePlayer() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * Returns the screen to its stopped state: countdown cancelled, total length shown, playback
	 * stopped and the replay button shown. The player is kept, so replay can reset and reuse it.
	 */
	private void showIdleState() {
		cancelProgressTask();
		String duration = appContext.getString(R.string.video_count,
				videoCount);
		timeText.setText(duration);
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}

		replayButton.setVisibility(View.VISIBLE);

	}

	final void cancelProgressTask() {
		if (progressTask != null) {
			progressTask.cancel();
			// purge drops cancelled tasks from the timer's queue.
			GlobalState.timer.purge();
			progressTask = null;
		}
	}

	Handler handler = new VideoPlayHandler(this);

	@Override
	public final void onResult(int resultCode, RequestState resultData) {
		int rs = 0;
		int reqCode = resultData.getState();
		// resultCode 0 is success and -1 is failure. The request state then picks the event, and
		// unlisted states do nothing.
		if (resultCode == 0) {
			if ((resultData instanceof MessageRequest)) {
				MessageItem messageItem = ((MessageRequest) resultData)
						.getMessage();
				// 2: download finished, 4: download progress
				switch (reqCode) {
				case 2:
					Logger.info(logTag, "download video file success");
					this.handler.sendMessage(this.handler.obtainMessage(
							82008, messageItem));
					return;
				case 4:
					Logger.info(
							logTag,
							"receive download progress from SingleChatImpl. end percent = "
									+ String.valueOf(messageItem.percent));
					this.handler.sendMessage(this.handler.obtainMessage(
							82006, messageItem));
					return;
				}
			} else if ((resultData instanceof GroupRequest)) {
				// Group downloads report their own state codes but map to the same two handler
				// messages as single chats.
				OutboxMessage message = ((GroupRequest) resultData).getMessage();
				// 62: download finished, 61: download progress
				switch (reqCode) {
				case 62:
					Logger.info(logTag, "download video file success");
					this.handler.sendMessage(this.handler.obtainMessage(
							82008, message));
					return;
				case 61:
					Logger.info(
							logTag,
							"receive download progress from GroupChatImpl. end percent = "
									+ String.valueOf(message.percent));
					this.handler.sendMessage(this.handler.obtainMessage(
							82006, message));
					return;
				}
			}

		} else if (resultCode == -1) {
			// Failure codes 5 and 59 are silent. Any other failure shows the download-failed
			// toast.
			switch (reqCode) {
			case 5:
			case 59:
				break;
			default:
				rs = R.string.error_download_fail;
				Toast.makeText(this, getResources().getString(rs), Toast.LENGTH_SHORT).show();
			}

		}
	}

	public final void playVideo(String path) {
		// The replay button stays hidden until completion or a stop shows it again.
		replayButton.setVisibility(View.GONE);
		// reset returns a reused player to its idle state, the only state in which setDataSource
		// is allowed.
		if (mediaPlayer != null) {
			mediaPlayer.reset();
		}
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnErrorListener(this);
		}
		try {
			// Anything not starting with content, null included, goes to setDataSource as a path.
			// Content URIs are opened read-only through the content resolver.
			if ((path == null) || (!path.startsWith("content"))) {
				mediaPlayer.setDataSource(path);
			} else {
				Uri uri = Uri.parse(path);
				FileDescriptor descriptor = null;
				ParcelFileDescriptor parcelDescriptor = null;
				try {
					parcelDescriptor = getContentResolver().openFileDescriptor(uri,
							"r");
					descriptor = parcelDescriptor.getFileDescriptor();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				try {
					mediaPlayer.setDataSource(descriptor);
				} finally {
					if (parcelDescriptor != null) {
						parcelDescriptor.close();
					}
				}
			}
			mediaPlayer.setAudioStreamType(streamType);
			mediaPlayer.setDisplay(surfaceHolder);
			// Preparation ends in onPrepared, which starts playback.
			mediaPlayer.prepareAsync();
		} catch (IllegalArgumentException e) {
			releasePlayer();
			e.printStackTrace();
		} catch (IllegalStateException e) {
			releasePlayer();
			e.printStackTrace();
		} catch (IOException e) {
			releasePlayer();
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.chat_video_send:
			showIdleState();
			// durationText is set in onPrepared; a send before that, or after a playback error,
			// reads the length from the file instead.
			if (durationText == null) {
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				try {
					retriever.setDataSource(videoPath);
					// METADATA_KEY_DURATION is in milliseconds, so 125400 gives 125 s, which
					// yields minutes 2 and seconds 5 as two-digit parts.
					int seconds = Integer.parseInt(retriever.extractMetadata(
							MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;
					durationText = CommonUtil.padTwoDigits(seconds / 60) + ":"
							+ CommonUtil.padTwoDigits(seconds % 60);
					retriever.release();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// A group chat gets an OutboxMessage and a single chat a MessageItem. Either goes to
			// the controller only when its required fields are non-null; otherwise the files are
			// deleted and an error toast is shown. Any other chatType sends nothing.
			if (solnoraId != null) {
				if (chatType.equals("groupChat")) {
					Message m = new Message();
					OutboxMessage amsg = new OutboxMessage();

					amsg.msgType = 1;
					amsg.channel = 1;
					amsg.mode = 9;
					amsg.sid = videoPath;
					amsg.createdAt = System.currentTimeMillis();
					amsg.ident = solnoraId;
					amsg.secondary = chatName;
					amsg.ext = thumbPath;
					amsg.sender = durationText;

					m.what = 158;
					m.obj = amsg;
					if ((amsg.sid == null) || (amsg.ext == null)
							|| (amsg.sender == null)) {
						deleteVideoFiles();
						Toast.makeText(this, R.string.video_error,
								Toast.LENGTH_SHORT).show();
					} else {
						HandlerRegistry.sendMessage(HandlerRegistry.controller, m);
					}
				} else if (chatType.equals("singleChat")) {
					Message m = new Message();
					MessageItem item = new MessageItem(1, 1, 9, videoPath,
							System.currentTimeMillis(), solnoraId, thumbPath,
							null, null);
					item.folder = durationText;

					m.what = 158;
					m.obj = item;
					if ((item.text == null) || (item.peer == null)
							|| (item.folder == null)) {
						deleteVideoFiles();
						Toast.makeText(this, R.string.video_error,
								Toast.LENGTH_SHORT).show();
					} else {
						HandlerRegistry.sendMessage(HandlerRegistry.controller, m);
					}
				}
			} else {
				// With no solnoraId, the item is built with -1 in its first two fields and no peer.
				Message m = new Message();
				MessageItem item = new MessageItem(-1, -1, 9, videoPath,
						System.currentTimeMillis(), null, thumbPath, null, null);
				item.folder = durationText;

				m.what = 158;
				m.obj = item;
				if ((item.text == null) || (item.peer == null)
						|| (item.folder == null)) {
					deleteVideoFiles();
					Toast.makeText(this, R.string.video_error,
							Toast.LENGTH_SHORT).show();
				} else {
					HandlerRegistry.sendMessage(HandlerRegistry.controller, m);
				}
			}
			// RESULT_OK is returned whether or not the message was sent.
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.chat_video_recorder:
			// Acts only in preview mode: asks before discarding and passes exit false.
			if (preview) {
				if ((dialog != null) && (dialog.isShowing()))
					dialog.dismiss();
				if (dialog != null) {
					dialog = null;
				}
				showDeleteDialog(false);
			}
			break;
		case R.id.chat_video_save:
			// In preview, asks before discarding with exit true; outside preview it simply closes.
			if (preview) {
				if ((dialog != null) && (dialog.isShowing())) {
					dialog.dismiss();
				}
				if (dialog != null) {
					dialog = null;
				}
				showDeleteDialog(true);
			} else {
				finish();
			}
			break;
		case R.id.replay_image:
			playVideo(videoPath);
			break;
		default:
			break;
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// The end of playback returns to the idle display with the replay button.
		showIdleState();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_videoplay_layout);

		// Each extra is read only when present, so missing keys keep their null or false defaults.
		Bundle b = getIntent().getExtras();

		if (b != null) {
			if (b.containsKey("preview")) {
				preview = b.getBoolean("preview");
			}
			if (b.containsKey("solnora_id")) {
				solnoraId = b
						.getString("solnora_id");
			}
			if (b.containsKey("videoPath")) {
				videoPath = b
						.getString("videoPath");
			}
			if (b.containsKey("chat_type")) {
				chatType = b.getString("chat_type");
			}
			if (b.containsKey("chat_name")) {
				chatName = b.getString("chat_name");
			}
			if (b.containsKey("videoThumbPath")) {
				thumbPath = b
						.getString("videoThumbPath");
			}
		}

		// A pendingMedia path replaces the videoPath extra when it is non-blank and either exists
		// as a file or is a content URI.
		if (pendingMedia instanceof MessageItem) {
			MessageItem messageItem = (MessageItem) pendingMedia;
			if ((messageItem != null) && (messageItem.text != null)
					&& (!"".equals(messageItem.text.trim()))
					&& ((new File(messageItem.text).exists())
							|| (messageItem.text.startsWith("content")))) {

				videoPath = messageItem.text;
			}
		} else if (pendingMedia instanceof OutboxMessage) {
			OutboxMessage amsg = (OutboxMessage) pendingMedia;
			if ((amsg != null) && (amsg.sid != null)
					&& (!"".equals(amsg.sid.trim()))
					&& ((new File(amsg.sid).exists())
							|| (amsg.sid.startsWith("content")))) {

				videoPath = amsg.sid;
			}
		}
		sendButton = (ImageView) findViewById(R.id.chat_video_send);
		sendButton.setOnClickListener(this);

		saveButton = (ImageView) findViewById(R.id.chat_video_save);
		saveButton.setOnClickListener(this);

		recorderButton = (ImageView) findViewById(R.id.chat_video_recorder);
		recorderButton.setOnClickListener(this);

		bottomLayout = (RelativeLayout) findViewById(R.id.chat_videoplay_bottom);

		progressPercent = (TextView) findViewById(R.id.video_progress_percent);
		timeText = (TextView) findViewById(R.id.video_time);
		notesText = (TextView) findViewById(R.id.video_notes);

		videoView = (SurfaceView) findViewById(R.id.videoView);
		videoView.setOnClickListener(this);
		surfaceHolder = videoView.getHolder();
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		surfaceHolder.addCallback(this);
		replayButton = (ImageView) findViewById(R.id.replay_image);
		replayButton.setOnClickListener(this);
		// Outside preview, send and re-record are hidden but keep their space, leaving save, which
		// then just closes.
		if (!preview) {
			bottomLayout.setVisibility(View.VISIBLE);

			sendButton.setVisibility(View.INVISIBLE);
			recorderButton.setVisibility(View.INVISIBLE);
		}

		// Keeps the display awake while this window is showing.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Registering with both managers lets onResult receive download progress and completion
		// for either kind of chat.
		SingleChatManager.getInstance().addListener(this);
		GroupChatImpl.getInstance().addListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the static field keeps a later instance from picking up this item.
		pendingMedia = null;
		releasePlayer();
		Logger.info(logTag, "onDestroy ,release mediaPlayer");
		SingleChatManager.getInstance().removeListener(this);
		GroupChatImpl.getInstance().removeListener(this);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning false makes MediaPlayer call onCompletion next, which shows the idle state
		// with the player already released.
		releasePlayer();

		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;

		// In preview, back asks before discarding instead of leaving.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (preview)) {
			if ((dialog != null) && (dialog.isShowing())) {
				dialog.dismiss();
			}
			if (dialog != null) {
				dialog = null;
			}
			showDeleteDialog(true);
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {

		if (mediaPlayer != null) {
			// Milliseconds are truncated to whole seconds; for example, 65800 ms gives 65.
			duration = (mediaPlayer.getDuration() / 1000);
			videoCount = duration;
			File file = new File(videoPath);
			// Size in KB with one decimal, shown beside the length; for example, 153600 bytes
			// gives 150.0KB.
			float size = (float) file.length() / 1024.0F;
			DecimalFormat df = new DecimalFormat("###.0");
			String s = df.format(size);
			s += "KB";
			String time = appContext.getString(R.string.video_count,
					videoCount);
			notesText.setText(s + "  " + time);
			// For example, 65 s gives minutes 1 and seconds 5.
			durationText = CommonUtil.padTwoDigits(videoCount / 60) + ":"
                    + CommonUtil.padTwoDigits(videoCount % 60);

			progressTask = new VideoCountdownTask(this);
			// The countdown runs at once, then every second, until cancelProgressTask.
			GlobalState.timer.schedule(this.progressTask, 0L, 1000L);
			mediaPlayer.start();

		} else {
			Logger.info(logTag, " MediaPlayer is null");
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		// Leaving the screen stops the countdown and frees the player.
		showIdleState();
		releasePlayer();
		Logger.info(logTag, "onStop ,release mediaPlayer");
		super.onStop();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// && binds before ||. A download is requested when the path is null or blank, or when it
		// names no existing file and is not a content URI.
		if ((videoPath == null) || ("".equals(videoPath.trim()))
				|| (!new File(videoPath).exists()) && (!videoPath.startsWith("content"))) {
			// No playable local file: request the download of the attachment.
			CommonUtil.createDirectory(AppConstants.videoDir);
			progressPercent.setVisibility(View.VISIBLE);
			progressPercent.setText("0%");
			// The single-chat request code or group retries field is set to 6 before the item is
			// handed over, and progress then arrives through onResult. If pendingMedia is neither
			// type, only the 0% label appears.
			if (pendingMedia instanceof MessageItem) {
				MessageItem messageItem = (MessageItem) pendingMedia;
				messageItem.requestCode = 6;
				SingleChatManager.getInstance().sendMessage(messageItem);
			} else if (pendingMedia instanceof OutboxMessage) {
				OutboxMessage amsg = (OutboxMessage) pendingMedia;
				amsg.retries = 6;
				GroupChatImpl.getInstance().retryGroupMessage(amsg);
			}
		} else {
			playVideo(videoPath);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

}
