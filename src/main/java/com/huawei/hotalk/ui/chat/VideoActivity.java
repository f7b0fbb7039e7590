/*
 * Records a short video clip from the camera for a chat, then compresses it, previews it, keeps it
 * or sends it. A VideoState field drives the flow. Taps on the recorder button move it from
 * PREVIEW to RECORDING and then to RECORDED and PREPARECOMPRESS. Surface, lifecycle and key
 * callbacks check it to decide whether the camera may be configured or released and whether Back
 * is allowed. While recording, raw NV21 preview frames are appended to a temp YUV file and a PCM
 * path is handed to a VideoCompressor; startCompress then runs a CompressTask on a new thread.
 * Events are posted as small integer codes to a Handler that VideoProtocal also receives, and a
 * finished clip is sent by dispatching a message to the chat handler.
 */
package com.huawei.hotalk.ui.chat;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvitro.android.util.log.Logger;
import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.handler.HandlerRegistry;
import com.huawei.hotalk.iflayer.base.RequestState;
import com.huawei.hotalk.iflayer.base.ResultCallback;
import com.huawei.hotalk.iflayer.sms.SmsTask;
import com.huawei.hotalk.iflayer.sms.broadcast.MessageSender;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.logic.model.OutboxMessage;
import com.huawei.hotalk.protocal.VideoProtocal;
import com.huawei.hotalk.ui.SolnoraActivity;
import com.huawei.hotalk.ui.alertdialog.SolnoraDialog;
import com.huawei.hotalk.ui.alertdialog.SolnoraDialogBuilder;
import com.huawei.hotalk.util.CommonUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.List;
import java.util.TimerTask;

/**
 * This activity is its own listener for camera errors and frames, cue-player completion and
 * errors, surface lifecycle, clicks and request results, so all these callbacks share the fields
 * below.
 */
public class VideoActivity extends SolnoraActivity implements Camera.ErrorCallback, Camera.PreviewCallback,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, SurfaceHolder.Callback, android.view.View.OnClickListener,
		ResultCallback{

	private final String logTag = VideoActivity.class.getSimpleName();

	private SurfaceHolder surfaceHolder;

	/**
	 * chatId, chatType and chatName come from the launching intent's extras; chatType selects the
	 * send path in onClick.
	 */
	private String chatId = null;
	private String chatType;
	private String chatName;

	/**
	 * Only one confirmation dialog is kept; callers dismiss and drop the old one before building a
	 * new one.
	 */
	private SolnoraDialog dialog = null;

	ImageView changeCameraButton;
	ImageView firstImage;

	ImageView playButton;
	ImageView saveButton, sendButton, recorderButton, recImage;
	TextView timeText, notesText;
	private SurfaceView surfaceView;
	ProgressDialog progressDialog;

	/**
	 * Current step of the capture flow; it is set to null in onDestroy.
	 */
	VideoState state;

	/**
	 * Message codes posted to handler: four after progress stops, five when the third recorded
	 * frame is kept, six when the cue sound ends during recording.
	 */
	private static final int valueOne = 1;
	private static final int valueTwo = 2;
	private static final int valueThree = 3;
	private static final int valueFour = 4;
	private static final int valueFive = 5;
	private static final int valueSix = 6;

	TimerTask progressTimerTask;
	/**
	 * savedProgress keeps the whole-number value of progress at the moment stopProgress runs.
	 */
	int savedProgress = 0;
	float progress;
	int frameCount = 0;
	byte[] lastFrame;
	/**
	 * Base thumbnail size, multiplied by GlobalState.density in saveThumbnail.
	 */
	int thumbWidth = 320, thumbHeight = 240;
	long durationSeconds = 0;
	private MediaPlayer mediaPlayer = null;
	String videoPath = null;
	String thumbnailPath = null;
	/**
	 * Default temp paths; starting a recording replaces both with unique names.
	 */
	String yuvPath = "/sdcard/solnora/temp.yuv";
	String pcmPath = "/sdcard/solnora/temp.pcm";
	private FileOutputStream yuvStream = null;
	private RandomAccessFile pcmFile = null;
	Camera camera;
	Bitmap thumbnail = null;
	long compressId;
	VideoCompressor compressor = null;
	long startTime = 0, stopTime = 0;
	/**
	 * -1 means no recording is running; onClick compares against it to enforce minDurationMs.
	 */
	private long recordStartTime = -1;
	boolean tooShortWarned = false;
	boolean stopped = false;
	int defaultFrameRateMin = 20;
	int defaultFrameRateMax = 30;
	/**
	 * Set in onStop so that the next onResume resets the screen.
	 */
	private boolean needsResume = false;
	/**
	 * Preview size requested from the camera; adaptPreviewSize may replace it after a rejected
	 * setParameters.
	 */
	int videoWidth = 320;
	int videoHeight = 240;
	private int minDurationMs = 2000;

	/**
	 * Ids passed to Camera.open(int); cameraId toggles between them in onClick.
	 */
	private int frontCameraId = 1;
	private int backCameraId = 0;
	private int cameraId = backCameraId;
	/**
	 * Set by getThumbnailRotation: 1 for camera id 0, 2 otherwise.
	 */
	int orientationMode = 1;
	/**
	 * Receives the integer codes above; onCreate also publishes it to VideoProtocal.mHandler.
	 */
	Handler handler = new MessageHandler(this);

	/**
	 * Schedules a ProgressTimerTask on the shared GlobalState.timer, first after 50 ms and then
	 * every 500 ms; stopProgress cancels it.
	 */
	final void startProgressTimer() {
		progressTimerTask = new ProgressTimerTask(this);
		GlobalState.timer.schedule(progressTimerTask, 50, 500);
	}

	/**
	 * Takes the shared VideoCompressor and points its output at the current pcmPath, so it must
	 * run after onClick has chosen the per-recording name; releaseRecorder stops and drops it.
	 */
	final void startAudioRecord() {
		compressor = VideoCompressor.getInstance();
		compressor.setOutputPath(pcmPath);
		compressor.prepare();
		compressor.start();
	}

	final void clearTooShortWarning() {
		tooShortWarned = false;
	}

	final void clearStopped() {
		stopped = false;
	}

	// Stores the rotated bitmap in thumbnail; the given bitmap is returned unchanged.
	private Bitmap rotateBitmap(Bitmap b, int angle) {
		// No rotation or no bitmap leaves thumbnail as it was.
		if (angle == 0 || b == null)
			return b;
		Matrix matrix = new Matrix();
		matrix.setRotate(angle, (float) b.getWidth() / 2,
				(float) b.getHeight() / 2);
		// On OutOfMemoryError, thumbnail keeps its unrotated bitmap.
		try {
			thumbnail = Bitmap.createBitmap(b, 0, 0, b.getWidth(),
					b.getHeight(), matrix, true);

		} catch (OutOfMemoryError ex) {
			ex.printStackTrace();
		}
		return b;
	}

	final void updateCameraSwitchVisibility() {
		// Cameras are counted only above SDK 8. On older versions, or when fewer than two cameras
		// are reported (zero if the reflective call fails), the switch button is hidden.
		int sdkVersion = Integer.parseInt(android.os.Build.VERSION.SDK);
		if (sdkVersion <= 8) {
			changeCameraButton.setVisibility(View.INVISIBLE);
			return;
		}
		int counts = getCameraCount();
		if (counts <= 1)
			changeCameraButton.setVisibility(View.INVISIBLE);
		else
			changeCameraButton.setVisibility(View.VISIBLE);
	}

	// Picks the supported preview size whose width is closest to 320.
	private void adaptPreviewSize(Camera.Parameters parameters) {
		// previewWidth tracks the widest size below 320, and previewHeight tracks the narrowest
		// width at or above 320.
		int previewWidth = 0, previewHeight = 0;
		Camera.Size lowSize = null, highSize = null;
		List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
		// A null size list leaves videoWidth and videoHeight unchanged.
		if (sizes != null) {
			for (Camera.Size size : sizes) {
				if (size.width < 320) {
					if (previewWidth < size.width) {
						previewWidth = size.width;
						lowSize = size;
					}
				}
				if (size.width >= 320) {
					if (previewHeight == 0) {
						previewHeight = size.width;
						highSize = size;
					}
					if (previewHeight > size.width) {
						previewHeight = size.width;
						highSize = size;
					}
				}
			}
			// Example: widths 176, 240, 352 and 640 give lowSize 240 (80 below) and highSize 352
			// (32 above). Because 32 is not greater than 80, 352 wins; a tie also goes to the
			// higher size.
			int lowDif = 320 - previewWidth;
			int highDif = previewHeight - 320;
			if (lowSize != null && (highSize == null || highDif > lowDif)) {
				videoWidth = lowSize.width;
				videoHeight = lowSize.height;
			} else if (highSize != null) {
				videoWidth = highSize.width;
				videoHeight = highSize.height;
			}
		}
		Logger.debug(logTag, "adapt Supported PreviewSize   VIDEO_WIDTH :"
				+ videoWidth + "  VIDEO_HIGHT :" + videoHeight);
	}

	// Called via reflection because the method is missing on older SDKs.
	private static void setCameraDisplayOrientation(Camera camera, int angle) {
		// Any failure, including a missing method, is printed and the display orientation stays as
		// it was.
		try {
			Class<?> classType = camera.getClass();
			Method method = classType.getMethod("setDisplayOrientation",
					new Class[] { int.class });
			if (method != null) {
				method.invoke(camera, angle);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Picks the supported preview frame rate closest to 15.
	private static int chooseFrameRate(Camera.Parameters parameters) {
		// Rates at or above 15 keep the smallest one in max; rates below 15 keep the largest one
		// in min.
		List<Integer> rates = parameters.getSupportedPreviewFrameRates();
		int index = 0;
		int min = 0;
		int max = 0;
		int defaultFrameRate = 15;
		int differ1 = 0;
		int differ2 = 0;
		if (rates != null) {
			for (Integer rate : rates) {
				Logger.debug("VideoActivity",
						"getSupportedPreviewFrameRates:  " + rate);
				if(rate >= defaultFrameRate){
					if (max == 0)
						max = rate;
					if (max > rate)
						max = rate;
				}else if(rate < defaultFrameRate){
					if(min < rate)
						min = rate;
				}
				
			}
			
			// Example: rates 10, 24 and 30 give max 24 and min 10, so differ1 is 9 and differ2 is
			// 5, and 10 is returned. With only rates above 15, min stays 0 and max is returned;
			// with only rates below, max is 0 and min is returned; an empty list returns 0.
			differ1 = max-defaultFrameRate;
			differ2 =defaultFrameRate-min ;
			if (min == 0 || (max != 0 && differ2 >= differ1))
				return max;
			else 
				return min;
			
		} else {
			rates = parameters.getSupportedPreviewFrameRates();
			int ratsCount = 0;
			if (rates != null) {
				ratsCount = rates.size();
			}

			if (ratsCount == 1) {
				index = (int) (rates.get(0));
			} else if (ratsCount > 1) {
				index = (int) (rates.get(ratsCount - 2));
			} else {
				index = defaultFrameRate;
			}
		}
		return index;
	}

	/**
	 * Returns the clip length in milliseconds as MediaPlayer reports it, or -1 when the file
	 * cannot be set or prepared; the temporary player is released on both paths.
	 */
	static long getVideoDuration(String videoPath) {
		MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(videoPath);
			player.prepare();
		} catch (Exception e) {
			player.release();
			player = null;
		}
		long duration = -1;
		if (player != null) {
			duration = player.getDuration();
			if (player.isPlaying())
				player.stop();
			player.release();
		}
		return duration;
	}

	/**
	 * PREPARECOMPRESS is set before the thread starts, so onKeyDown and surfaceChanged already
	 * treat the activity as busy while CompressTask runs off the UI thread.
	 */
	final void startCompress() {
		state = VideoState.PREPARECOMPRESS;

		CompressTask task = new CompressTask(this);
		new Thread(task).start();
	}

	/**
	 * Reads CameraInfo.orientation for the given id by reflection; any of the caught failures
	 * leaves the result at 0.
	 */
	private static int getCameraOrientation(int id) {

		int oritation = 0;
		try {

			Class<?> cameraclz = Class.forName("android.hardware.Camera");
			Class<?> infoclz = Class
					.forName("android.hardware.Camera$CameraInfo");
			Object instance = infoclz.newInstance();
			Method method = cameraclz.getMethod("getCameraInfo", new Class[] {
					int.class, infoclz });
			if (method != null) {
				// getCameraInfo is static, so the receiver argument passed to invoke is ignored.
				method.invoke(cameraclz, new Object[] { id, instance });
			}
			Field field = infoclz.getField("orientation");
			oritation = (Integer) field.get(instance);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		}

		return oritation;
	}

	/**
	 * Deletes the compressed clip and its thumbnail when their paths are set; the path fields
	 * themselves are not cleared here.
	 */
	final void deleteOutputFiles() {
		if ((videoPath != null) && (videoPath.length() > 0)) {
			File file = new File(videoPath);
			if (file.exists()) {
				file.delete();
			}
		}

		if ((thumbnailPath != null) && (thumbnailPath.length() > 0)) {
			File file = new File(thumbnailPath);
			if (file.exists()) {
				file.delete();
			}
		}
	}

	/**
	 * Returns null when Camera.open(int) cannot be found or throws; only an exception raised
	 * inside the camera call has its cause logged.
	 */
	private static Camera openCamera(int id) {
		Object cameraInstance = null;
		try {
			Class<?> cameraclz = Class.forName("android.hardware.Camera");
			Method method = cameraclz.getMethod("open", new Class[] { int.class });
			if (method != null) {
				cameraInstance = method.invoke(cameraclz, id);
			}
		} catch (Exception e) {
			if (e instanceof InvocationTargetException) {
				InvocationTargetException targetException = (InvocationTargetException) e;
				Throwable cause = targetException.getTargetException();
				Logger.error("VideoActivity", cause.toString());
			}
		}
		return (Camera) cameraInstance;
	}

	/**
	 * The field is nulled, so later calls do nothing.
	 */
	final void releaseMediaPlayer() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying())
				mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * Plays the record cue; onCompletion later releases the player and, if the state is still
	 * RECORDING, posts code six. If creation returns null, nothing plays and no code is posted.
	 */
	final void playRecordSound() {
		mediaPlayer = MediaPlayer.create(this, R.raw.videoeecord);

		if (mediaPlayer != null) {
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.start();
		}
	}

	/**
	 * Removes the raw PCM and YUV temp files of the current recording.
	 */
	final void deleteTempFiles() {
		if ((pcmPath != null) && (pcmPath.length() > 0)) {
			File file = new File(pcmPath);
			if (file.exists()) {
				file.delete();
			}
		}
		if ((yuvPath != null) && (yuvPath.length() > 0)) {
			File file = new File(yuvPath);
			if (file.exists()) {
				file.delete();
			}
		}
	}

	/**
	 * Used when an outgoing message lacks a required field: every file of the clip is removed and
	 * an error toast is shown, and onClick still finishes the activity afterwards.
	 */
	private void onSendFailed() {
		deleteTempFiles();
		deleteOutputFiles();
		Toast.makeText(this, R.string.video_error, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Stops audio capture first, then closes the YUV stream and the PCM file; each reference is
	 * nulled so later calls skip it.
	 */
	final void releaseRecorder() {
		if (compressor != null) {
			compressor.stop();
			compressor.release();
			compressor = null;
		}

		if (yuvStream != null) {
			try {
				yuvStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			yuvStream = null;
		}

		if (pcmFile != null) {
			try {
				pcmFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			pcmFile = null;
		}
	}

	/**
	 * The confirmation dialog is built on GlobalState.context, and both button listeners receive
	 * this activity.
	 */
	private void showDeleteDialog() {
		dialog = new SolnoraDialogBuilder(GlobalState.context)
				.setTitleRes(R.string.dialog_title)
				.setMessageRes(R.string.delete_video)
				.setPositiveButtonRes(R.string.hotalkdialog_yes,
						new DeleteConfirmListener(this))
				.setNegativeButtonRes(R.string.hotalkdialog_no,
						new VideoDeleteCancelListener(this)).create();
		dialog.show();
	}

	/**
	 * Example: durationSeconds 125 gives minutes 2 and seconds 5; each is passed through
	 * CommonUtil.padTwoDigits and joined with a colon. The result is also the duration field of
	 * outgoing video messages.
	 */
	final String formatDuration() {
		return CommonUtil.padTwoDigits((int) (durationSeconds / 60)) + ":"
				+ CommonUtil.padTwoDigits((int) (durationSeconds % 60));
	}

	/**
	 * Keeps the truncated progress, cancels and purges the timer task, resets progress to 0 and
	 * posts code four. A null task is skipped, so a second call only posts the code again.
	 */
	final void stopProgress() {
		savedProgress = (int) (progress);
		if (progressTimerTask != null) {
			progressTimerTask.cancel();
			GlobalState.timer.purge();
			progressTimerTask = null;
		}
		progress = 0;
		handler.sendEmptyMessage(valueFour);
	}

	/**
	 * Returns 0 when getNumberOfCameras cannot be found or invoked.
	 */
	private static int getCameraCount() {
		Object counts = null;
		try {
			Class<?> cameraClass = Class
					.forName("android.hardware.Camera");
			Method method = cameraClass.getMethod("getNumberOfCameras",
					new Class[] {});
			if (method != null) {
				counts = method.invoke(cameraClass, new Object[] {});
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
		return counts != null ? (Integer) counts : 0;
	}

	/**
	 * Above SDK 8 the selected cameraId is tried first, then the default Camera.open(). If both
	 * fail, a toast is shown and the activity finishes with camera null; on success, preview
	 * frames go to onPreviewFrame.
	 */
	private void initCamera() {
		int sdkVersion = Build.VERSION.SDK_INT;
		if (sdkVersion > 8) {
			try {
				camera = openCamera(cameraId);
			} catch (Exception e) {
				Logger.error(logTag, "can not open camera!");
			}
		}

		if (camera == null) {
			try {
				camera = Camera.open();
			} catch (Exception ex) {
				Logger.error(logTag, "can not open camera! twice!");
			}

		}

		if (camera == null) {
			Toast.makeText(appContext, R.string.can_not_open_camera,
					Toast.LENGTH_SHORT).show();
			finish();
		} else {
			camera.setPreviewCallback(this);
		}
	}

	/**
	 * Needs a non-null camera and surfaceHolder; the callers check camera before calling.
	 */
	final void configureCamera() {
		Camera.Parameters paraArgs = camera.getParameters();
		Logger.debug(logTag, "Build.MODEL:" + android.os.Build.MODEL);
		paraArgs.setPreviewSize(videoWidth, videoHeight);

		int frameRate = chooseFrameRate(paraArgs);
		Logger.debug(logTag, "frameRate:  " + frameRate);
		paraArgs.setPreviewFrameRate(frameRate);
		// There are three orientation paths. SDK 8 rotates the display 90 degrees except for one
		// device model on camera 1. Above 8 the angle comes from CameraInfo. Older versions set
		// rotation through the parameters according to screen orientation.
		if (Integer.parseInt(android.os.Build.VERSION.SDK) == 8) {
			if ((cameraId == 1)
					&& (android.os.Build.MODEL.equalsIgnoreCase("GT-I9000"))) {
				Logger.debug(logTag,
						"GT-I9000 don't need to setDisplayOrientation.");
			} else {
				setCameraDisplayOrientation(camera, 90);
			}
		} else if (Integer.parseInt(android.os.Build.VERSION.SDK) > 8) {
			int orientation = getCameraOrientation(cameraId);
			int result;
			// Camera id 1 uses the negated angle: orientation 270 gives 90. Other ids keep it, so
			// 90 stays 90.
			if (cameraId == 1) {
				result = (360 - orientation % 360) % 360;
			} else {
				result = (360 + orientation) % 360;
			}
			setCameraDisplayOrientation(camera, result);
			Logger.debug(logTag, "orientation=" + orientation + "  result="
					+ result);
		} else {
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				paraArgs.set("orientation", "portrait");
				paraArgs.setRotation(90);
			}
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				paraArgs.set("orientation", "landscape");
				paraArgs.set("rotation", 90);
			}
		}
		// If the device rejects the preview size, a size near 320 wide is picked and the call is
		// retried once; a second failure propagates.
		try {
			camera.setParameters(paraArgs);
		} catch (RuntimeException e1) {
			adaptPreviewSize(paraArgs);

			paraArgs.setPreviewSize(videoWidth, videoHeight);
			camera.setParameters(paraArgs);
		}

		try {
			camera.setPreviewDisplay(surfaceHolder);
		} catch (IOException ex) {
			releaseCamera();
		}
		// A failed start only shows a toast; state still becomes PREVIEW.
		try {
			camera.startPreview();
		} catch (RuntimeException e1) {
			Toast.makeText(appContext,
					appContext.getString(R.string.camera_error),
					Toast.LENGTH_SHORT).show();
		}
		state = VideoState.PREVIEW;
	}

	final void releaseCamera() {
		if (camera != null) {
			// stopPreview is called only in PREVIEW. The preview callback is cleared before
			// release, so onPreviewFrame gets no more frames from this camera.
			if (state == VideoState.PREVIEW) {
				camera.stopPreview();
			}
			camera.setPreviewCallback(null);
			camera.release();
			camera = null;
		}
	}

	/**
	 * Works on the bitmap made by convertYuvToBitmap. Example: at density 1.5 it is scaled to 480
	 * by 360, rotateBitmap replaces it with a copy turned 90 or 270 degrees, and that copy is
	 * written as JPEG quality 50 under a unique name. thumbnailPath is set even if writing fails.
	 */
	final void saveThumbnail() {
		int width = (int) (thumbWidth * GlobalState.density);
		int height = (int) (thumbHeight * GlobalState.density);
		thumbnail = CommonUtil.scaleBitmap(thumbnail, width, height);
		rotateBitmap(thumbnail, getThumbnailRotation());
		CommonUtil.createDirectory("/sdcard/solnora/videoThumbnail");
		thumbnailPath = "/sdcard/solnora/videoThumbnail/" + CommonUtil.createUniqueTempName(".jpg", "video");
		try {
			FileOutputStream stream = new FileOutputStream(thumbnailPath);
			if (thumbnail != null) {
				thumbnail.compress(Bitmap.CompressFormat.JPEG, 50, stream);
			}
			stream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only a dialog that is showing is dismissed and dropped; a hidden one stays referenced.
	 */
	final void dismissProgress() {
		if ((progressDialog != null) && (progressDialog.isShowing())) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Also sets orientationMode as a side effect: camera 0 gives 90 degrees and mode 1, any other
	 * id gives 270 and mode 2.
	 */
	final int getThumbnailRotation() {
		int rotation = 90;
		if (cameraId == 0) {
			orientationMode = 1;
			rotation = 90;
		} else {
			orientationMode = 2;
			rotation = 270;  
		}
		return rotation;
	}

	/**
	 * Drops the recorded clip and its files and shows the screen as for a fresh recording.
	 */
	final void discardVideo() {
		// Files are deleted before the path fields are nulled, because the delete helpers read
		// those fields.
		deleteOutputFiles();
		deleteTempFiles();
		firstImage.setBackgroundDrawable(null);
		videoPath = null;
		thumbnailPath = null;
		frameCount = 0;
		lastFrame = null;
		savedProgress = 0;
		durationSeconds = 0;
		saveButton.setVisibility(View.INVISIBLE);
		sendButton.setVisibility(View.INVISIBLE);
		playButton.setVisibility(View.INVISIBLE);
		recImage.setVisibility(View.VISIBLE);
		updateCameraSwitchVisibility();
		recorderButton.setImageResource(R.drawable.ico_shipin);
		timeText.setText(R.string.zero_miao);
		notesText.setText(R.string.start_record);
		tooShortWarned = false;
		// With a camera, reconfiguring the preview sets PREVIEW; without one, the state is set
		// directly so the next recorder tap can start a recording.
		if (camera != null) {
			configureCamera();
		} else {
			state = VideoState.PREVIEW;
		}
	}

	final void resetFrameCount() {
		frameCount = 0;
	}

	/**
	 * Example: a 153600-byte file gives 150.0 and shows 150.0KB, and the ###.0 pattern prints 512
	 * bytes as .5KB. A missing file sets the notes text to null.
	 */
	final void showVideoSize() {
		if ((videoPath != null) && (videoPath.length() > 0)) {
			File file = new File(videoPath);
			String sizeText = null;
			if (file.exists()) {
				float kiloBytes = file.length() / 1024.0F;
				DecimalFormat format = new DecimalFormat("###.0");
				sizeText = format.format(kiloBytes) + "KB";
			} else {
				Logger.error(logTag, "getVideoSize: file is not exists!");
			}
			notesText.setText(sizeText);
		} else {
			Logger.error(logTag, "getVideoSize: mp4_path  is null!");
		}
	}

	/**
	 * Creates the dialog on first use and rewrites its text with the percentage; this method does
	 * not call show.
	 */
	public final void updateCompressProgress(int progress) {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(GlobalState.context);
		}
		progressDialog.setMessage(getResources().getText(R.string.compressing)
				.toString() + progress + "%");
		progressDialog.setCancelable(false);
		progressDialog.setOnKeyListener(new SearchKeyListener(this));
	}

	@Override
	public final void onResult(int result, RequestState state) {
		// Only SmsTask results are handled.
		if ((state == null) || (!(state instanceof SmsTask)))
			return;
		SmsTask task = (SmsTask) state;
		switch (task.getType()) {
		case 0:
			Logger.debug("JORDAN", "MessageResponse.UPLOADCODE_EVENT");
			// A result of -1 on a type 0 task forwards code 12345 to the chat handler. It carries
			// the recipient if present, else the outbox message, else no object.
			if (result == -1) {
				Message msg = new Message();
				msg.what = 12345;
				MessageItem recipient = task.getRecipient();
				OutboxMessage outboxMsg = task.getMessage();
				if (recipient != null)
					msg.obj = recipient;
				else if (outboxMsg != null)
					msg.obj = outboxMsg;
				HandlerRegistry.dispatch(HandlerRegistry.chatHandler,
						msg);
			}
			break;
		default:
			break;
		}
	}

	// Converts an NV21 preview frame into the thumbnail bitmap.
	public final void convertYuvToBitmap(byte[] src) {
		// NV21 layout: a full-size Y plane followed by one interleaved V/U row for every two Y
		// rows; Cr is read before Cb.
		int width = videoWidth;
		int height = videoHeight;
		int yi = 0, i = 0;
		int Y, Cr = 0, Cb = 0;
		int R, G, B;
		int yIndex;
		int uvIndex;
		int[] rgbInt32 = new int[height * width];

		for (int j = 0; j < height; j++) {
			yIndex = j * width;
			// Rows j and j+1 share one chroma row; for example, rows 4 and 5 both read chroma row
			// 2.
			uvIndex = width * height + ((j >> 1) * width);
			for (i = 0; i < width; i++) {
				Y = (src[yIndex] & 0xff) - 16;
				if (Y < 0)
					Y = 0;
				// Each chroma pair is read on an even column and reused for the next pixel.
				if ((i & 1) == 0) {
					Cr = (src[uvIndex++] & 0xff) - 128;
					Cb = (src[uvIndex++] & 0xff) - 128;
				}
				// The fixed-point sums are clamped to 18 bits (0 to 262143), and the top 8 bits of
				// each become the channel. Example: Y byte 235 with neutral chroma gives Y 219 and
				// a sum of 261048 per channel, which shifted down 10 bits is 254.
				R = Y * 1192 + 1634 * Cr;
				G = Y * 1192 - 833 * Cr - 400 * Cb;
				B = Y * 1192 + 2066 * Cb;
				if (R < 0)
					R = 0;
				else if (R > 262143)
					R = 262143;
				if (G < 0)
					G = 0;
				else if (G > 262143)
					G = 262143;
				if (B < 0)
					B = 0;
				else if (B > 262143)
					B = 262143;
				rgbInt32[yi] = 0xff000000 | ((R << 6) & 0xff0000)
						| ((G >> 2) & 0xff00) | ((B >> 10) & 0xff);
				yi++;
				yIndex++;
			}
		}

		// Stored as RGB_565, so the low bits of the packed 8-bit channels are dropped.
		thumbnail = Bitmap.createBitmap(rgbInt32, 0, width, width, height,
				Bitmap.Config.RGB_565);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When the player screen reports RESULT_OK, this screen closes too.
		switch (resultCode) {
		case RESULT_OK:
			finish();
			break;
		default:

		}
	}

	@Override
	public void onClick(android.view.View v) {
		Intent intent;
		Bundle bundle;
		switch (v.getId()) {
		case R.id.play_image:
			// Playback is offered only for a compressed clip. Camera, cue player and recorder are
			// released first, and the player screen gets the chat extras, the clip and thumbnail
			// paths and a preview flag; its result is handled in onActivityResult.
			if (state == VideoState.COMPRESSED) {
				state = VideoState.PLAY;
				releaseCamera();
				releaseMediaPlayer();
				releaseRecorder();
				firstImage.setBackgroundDrawable(null);
				intent = new Intent();
				intent.setClass(this, VideoPlayActivity.class);
				bundle = new Bundle();
				if (chatId != null) {
					bundle.putString("solnora_id", chatId);
					bundle.putString("chat_type", chatType);
					bundle.putString("chat_name", chatName);
				}
				bundle.putString("videoPath", videoPath);
				bundle.putString("videoThumbPath", thumbnailPath);
				bundle.putBoolean("preview", true);
				intent.putExtras(bundle);
				startActivityForResult(intent,0);
				overridePendingTransition(R.anim.fadein, R.anim.fadeout);
			}
			break;
		case R.id.change_camera_button:
			// The button is unclickable during the switch and clickable again at the end; the 300
			// ms sleep blocks the UI thread.
			changeCameraButton.setClickable(false);
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			releaseCamera();
			// The id toggles only above SDK 8; older versions reopen the same camera.
			if (Build.VERSION.SDK_INT > 8) {
				if (cameraId == backCameraId) {
					cameraId = frontCameraId;
					changeCameraButton.setImageResource(R.drawable.btn_02);
				} else {
					cameraId = backCameraId;
					changeCameraButton.setImageResource(R.drawable.btn_01);
				}
			}
			// If reopening fails, initCamera finishes the activity.
			initCamera();
			if (camera != null) {
				configureCamera();
			}
			changeCameraButton.setClickable(true);
			break;
		case R.id.chat_video_recorder:
			 
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			// Without external storage nothing is recorded, because every temp and output file is
			// written there.
			if (CommonUtil.isExternalStorageMounted() == false) {
				Toast.makeText(this, R.string.no_sdcard, Toast.LENGTH_SHORT)
						.show();
				return;
			}
			
			// Tapping record while a finished clip exists asks to discard it first.
			if (state == VideoState.COMPRESSED) {
				if ((dialog != null) && (dialog.isShowing())) {
					dialog.dismiss();
				}
				if (dialog != null)
					dialog = null;
				dialog = new SolnoraDialogBuilder(GlobalState.context)
						.setTitleRes(R.string.dialog_title)
						.setMessageRes(R.string.delete_video)
						.setPositiveButtonRes(R.string.hotalkdialog_yes,
								new SendDeleteConfirmListener(this))
						.setNegativeButtonRes(R.string.hotalkdialog_no,
								new SendCancelListener(this)).create();
				dialog.show();
			} else {
				if (state == VideoState.PREVIEW) {
					if (state == VideoState.RECORDING || state == VideoState.PREPARECOMPRESS || state == VideoState.COMPRESSING) {
					} else {
						// Starting stamps recordStartTime and startTime, picks new temp names and
						// plays the cue; from now on onPreviewFrame writes frames.
						state = VideoState.RECORDING;
						recordStartTime = System.currentTimeMillis();
						startTime = recordStartTime;
						// Each recording gets fresh unique PCM and YUV temp names under
						// /sdcard/solnora.
						CommonUtil.createDirectory("/sdcard/solnora");
						pcmPath = "/sdcard/solnora/" + CommonUtil.createUniqueTempName(".pcm","video");
						yuvPath = "/sdcard/solnora/" + CommonUtil.createUniqueTempName(".yuv","video");
						playRecordSound();
					}
				} else if (state == VideoState.RECORDING) {
					// Example: a tap 1500 ms after the start is under the 2000 ms minDurationMs,
					// so recording continues; the too-short toast appears only on the first such
					// tap.
					if (recordStartTime != -1) {
						if (Math.abs(recordStartTime - System.currentTimeMillis()) < minDurationMs) {
							if (!tooShortWarned) {
								tooShortWarned = true;
								Toast.makeText(this, R.string.too_short,
										Toast.LENGTH_SHORT).show();
							}
							return;
						}
					}

					// Stopping order: mark RECORDED, stop the progress timer, close audio and the
					// YUV stream, stop the preview, play the cue, then start compression in the
					// background.
					state = VideoState.RECORDED;
					stopTime = System.currentTimeMillis();
					stopProgress();
					releaseRecorder();
					if (camera != null) {
						camera.stopPreview();
					}
					recorderButton.setImageResource(R.drawable.ico_shipin);
					playRecordSound();
					startCompress();// 录制完成后压缩视频
					recordStartTime = -1;
				}
			}
			break;
		case R.id.chat_video_save:
			if (state == VideoState.COMPRESSED) {
				if ((this.dialog != null) && (this.dialog.isShowing())) {
					this.dialog.dismiss();
				}
				if (dialog != null)
					dialog = null;
				showDeleteDialog();
			}
			break;
		case R.id.chat_video_send:
			// The send path depends on chatType. An empty or unknown type sends nothing, and every
			// path still finishes the activity below.
			if (chatType == null || "".equals(chatType)) {
				
			} else if (chatType.equals("groupChat")) {
				// Group chats put the clip path in sid, the thumbnail in ext and the mm:ss
				// duration in sender of an OutboxMessage, under code 158.
				Message message = new Message();
				OutboxMessage recipient = new OutboxMessage();
				recipient.msgType = 1;
				recipient.channel = 1;
				recipient.mode = 9;
				recipient.sid = this.videoPath;
				recipient.createdAt = System.currentTimeMillis();
				recipient.ident = this.chatId;
				recipient.secondary = this.chatName;
				recipient.ext = this.thumbnailPath;
				recipient.sender = formatDuration();
				message.what = 158;
				message.obj = recipient;
				// All three fields must be set; otherwise the clip files are removed instead.
				if ((recipient.sid != null) && (recipient.ext != null)
						&& (recipient.sender != null)) {
					HandlerRegistry.dispatch(HandlerRegistry.chatHandler, message);
				} else
					onSendFailed();
			} else if (chatType.equals("singleChat")) {
				// The other types build a MessageItem from the clip and thumbnail paths with the
				// duration in folder; text, peer and folder must all be set before code 158 is
				// dispatched.
				Message message = new Message();
				MessageItem recipient = new MessageItem(
						1,
						1,
						9,
						this.videoPath,
						System.currentTimeMillis(),
						this.chatId,
						this.thumbnailPath,
						null,
						null);
				recipient.folder = formatDuration();
				message.what = 158;
				message.obj = recipient;
				if ((recipient.text != null) && (recipient.peer != null)
						&& (recipient.folder != null)) {
					HandlerRegistry.dispatch(HandlerRegistry.chatHandler, message);
				} else
					onSendFailed();
			} else if (chatType.equals("newmessage")) {
				Message message = new Message();
				// Unlike the other MessageItem paths, this one passes -1 for its first two
				// arguments and no chat id.
				MessageItem recipient = new MessageItem(-1, -1, 9,
						this.videoPath, System.currentTimeMillis(), null,
						this.thumbnailPath, null, null);
				recipient.folder = formatDuration();
				message.what = 158;
				message.obj = recipient;
				if ((recipient.text != null) && (recipient.peer != null)
						&& (recipient.folder != null)) {
					HandlerRegistry.dispatch(HandlerRegistry.chatHandler, message);
				} else
					onSendFailed();
			} else if (chatType.equals("broadcastchat")) {
				Message message = new Message();
				MessageItem recipient = new MessageItem(1, 1, 9,
						this.videoPath, System.currentTimeMillis(), null,
						this.thumbnailPath, null, null);
				recipient.folder = formatDuration();
				message.what = 158;
				message.obj = recipient;
				if ((recipient.text != null) && (recipient.peer != null)
						&& (recipient.folder != null)) {
					HandlerRegistry.dispatch(HandlerRegistry.chatHandler, message);
				} else
					onSendFailed();
			}

			finish();
			break;
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		releaseMediaPlayer();
		if (this.state == VideoState.RECORDING) {
			this.handler.sendEmptyMessageDelayed(valueSix, 0);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_video_layout);
		Bundle bundle = getIntent().getExtras();
		// Extras are read only when present; a missing solnora_id leaves chatId null, and the play
		// intent then omits all three chat extras.
		if (bundle != null) {
			if (bundle.containsKey("solnora_id")) {
				this.chatId = bundle.getString("solnora_id");
			}
			if (bundle.containsKey("chat_type")) {
				this.chatType = bundle.getString("chat_type");
			}
			if (bundle.containsKey("chat_name")) {
				this.chatName = bundle.getString("chat_name");
			}
		}
		this.surfaceView = ((SurfaceView) findViewById(R.id.videoView));
		this.surfaceHolder = this.surfaceView.getHolder();
		// Type 3 is SURFACE_TYPE_PUSH_BUFFERS, which camera preview needs on older Android
		// versions.
		this.surfaceHolder.setType(3);
		this.surfaceHolder.addCallback(this);
		this.saveButton = ((ImageView) findViewById(R.id.chat_video_save));
		this.saveButton.setOnClickListener(this);
		this.sendButton = ((ImageView) findViewById(R.id.chat_video_send));
		this.sendButton.setOnClickListener(this);
		this.recorderButton = ((ImageView) findViewById(R.id.chat_video_recorder));
		this.recorderButton.setOnClickListener(this);
		this.timeText = ((TextView) findViewById(R.id.video_time));
		this.recImage = ((ImageView) findViewById(R.id.rec_iamge));
		this.notesText = ((TextView) findViewById(R.id.video_notes));
		this.playButton = ((ImageView) findViewById(R.id.play_image));
		this.playButton.setOnClickListener(this);
		this.changeCameraButton = ((ImageView) findViewById(R.id.change_camera_button));
		this.changeCameraButton.setOnClickListener(this);
		this.firstImage = ((ImageView) findViewById(R.id.fristimage));
		updateCameraSwitchVisibility();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Registers this instance and its handler in shared statics; onDestroy clears both.
		GlobalState.videoActivity = this;
		VideoProtocal.mHandler = this.handler;
	}

	@Override
	protected void onDestroy() {
		// State is cleared first, so callbacks that arrive during teardown match none of the state
		// checks.
		this.state = null;
		GlobalState.videoActivity = null;
		// Ends the compression identified by compressId in VideoProtocal.
		VideoProtocal.compress_end(this.compressId);
		VideoProtocal.isStopProgress = false;
		firstImage.setBackgroundDrawable(null);
		dismissProgress();
		VideoProtocal.mHandler = null;
		deleteTempFiles();
		releaseRecorder();
		releaseCamera();
		releaseMediaPlayer();
		this.frameCount = 0;
		if (thumbnail != null && !thumbnail.isRecycled()) {
			thumbnail.recycle();
			thumbnail = null;
		}
		this.lastFrame = null;
		this.savedProgress = 0;
		this.durationSeconds = 0;
		super.onDestroy();
	}

	@Override
	public void onError(int error, Camera camera) {
		// Releases the camera passed in by the callback; the camera field itself stays set.
		if (camera != null) {
			camera.release();
		}
		Toast.makeText(this, R.string.camera_error, Toast.LENGTH_SHORT).show();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mediaPlayer != null) {
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		// Returning false makes MediaPlayer also call onCompletion, which finds the player already
		// null and may still post code six.
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is swallowed while recording or before compression starts. With a finished clip,
		// Back opens the delete dialog instead. Search is always swallowed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if ((state == VideoState.RECORDING)
					|| (state == VideoState.RECORDED)
					|| (state == VideoState.PREPARECOMPRESS)) {
				return true;
			}
			if (state == VideoState.COMPRESSED) {
				if ((dialog != null) && (dialog.isShowing())) {
					dialog.dismiss();
				}
				if (dialog != null) {
					dialog = null;
				}
				showDeleteDialog();
				return true;
			}
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		// Tells VideoProtocal to stop progress updates and unregisters from MessageSender;
		// onResume registers again.
		VideoProtocal.isStopProgress = true;
		MessageSender.getInstance().cancelRequest(this);
		super.onPause();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Only frames during RECORDING are written. The YUV file is opened on the first such
		// frame, and each frame's bytes are appended raw.
		if (state == VideoState.RECORDING) {
			try {
				if (this.yuvStream == null) {
					this.yuvStream = new FileOutputStream(this.yuvPath);
				}
				this.yuvStream.write(data);
				frameCount += 1;
				// The third frame, not the first, is kept in lastFrame and announced with code
				// five; frameCount is reset between recordings.
				if (frameCount == 3) {
					this.lastFrame = data;
					this.handler.sendEmptyMessage(valueFive);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onResume() {
		MessageSender.getInstance().sendRequest(this);

		// Runs only after onStop. The screen is reset for a fresh recording unless a clip was
		// recorded, is being compressed or the state is null.
		if (this.needsResume) {
			this.needsResume = false;

			VideoProtocal.isStopProgress = false;
			if ((state == VideoState.RECORDING) || (state == VideoState.PREVIEW) || (state == VideoState.PLAY)) {
				firstImage.setBackgroundDrawable(null);
				videoPath = null;
				thumbnailPath = null;
				frameCount = 0;
				lastFrame = null;
				savedProgress = 0;
				durationSeconds = 0;
				saveButton.setVisibility(View.INVISIBLE);
				sendButton.setVisibility(View.INVISIBLE);
				playButton.setVisibility(View.INVISIBLE);
				recImage.setVisibility(View.VISIBLE);
				updateCameraSwitchVisibility();
				recorderButton.setImageResource(R.drawable.ico_shipin);
				timeText.setText(R.string.zero_miao);
				notesText.setText(R.string.start_record);
				tooShortWarned = false;
			}
		}
		super.onResume();
	}

	@Override
	protected void onStop() {
		if ((progressDialog != null) && (progressDialog.isShowing())) {
			progressDialog.dismiss();
		}
		// stopped and needsResume mark that the activity left the screen; camera, recorder and cue
		// player are released in every state.
		this.stopped = true;
		this.needsResume = true;
		releaseMediaPlayer();
		releaseRecorder();
		releaseCamera();
		// For an interrupted recording, progress stops, the thumbnail is recycled, the save, send
		// and play buttons are shown and the raw temp files are deleted.
		if (state == VideoState.RECORDING) {
			stopProgress();
			if (thumbnail != null && !thumbnail.isRecycled()) {
				thumbnail.recycle();
				thumbnail = null;
			}
			saveButton.setVisibility(View.VISIBLE);
			sendButton.setVisibility(View.VISIBLE);
			playButton.setVisibility(View.VISIBLE);
			recorderButton.setImageResource(R.drawable.ico_shipin);
			deleteTempFiles();
		}
		super.onStop();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// The camera is reconfigured on surface changes only before a recording ends; once a clip
		// is recorded or being compressed, the preview is left stopped.
		if ((state != VideoState.COMPRESSING)
				&& (state != VideoState.COMPRESSED)
				&& (state != VideoState.RECORDED)
				&& (state != VideoState.PREPARECOMPRESS)) {
			if (camera == null) {
				return;
			}
			configureCamera();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Opening the camera here ties it to the surface's lifetime, and surfaceDestroyed releases
		// it.
		initCamera();
		surfaceHolder = holder;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		releaseCamera();
	}

}
