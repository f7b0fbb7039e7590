/*
 * Bridges to a native video compression library: a caller gets a native job handle from
 * compress_begin, passes it to compress with input file paths, frame count, duration, size and
 * frame rate, then releases it with compress_end. While compressing, the native side calls back
 * onProgress and onResult, which turn progress values and outcome codes into messages on the
 * shared static mHandler. deleteTempFile removes the files named by the four static path fields.
 * The library is loaded in a static initializer, so it is bound before any native method can be
 * called.
 */
package com.huawei.hotalk.protocal;

import android.os.Handler;

import com.lorvitro.android.util.log.Logger;

import java.io.File;

public class VideoProtocal {

	static native int add(int x, int y);

	/** 视频压缩开始 **/
	public static native long compress_begin();

	/** 视频压缩 **/
	public static native int compress(long jobj, String file_path, String pcm_path, String yuv_path, int count, long time, int width,
			int height, int fps);

	/** 视频压缩结束 **/
	public static native void compress_end(long jobj);

	// c传过来的错误码都定义小于0的
	public static final int NORMAL_ERROR = -1;
	/**
	 * Each of these is negative, so onResult reports any of them as COMPRESS_ERROR without telling
	 * them apart.
	 */
	public static final int PCM_ERROR = -2;
	public static final int YUV_ERROR = -3;
	public static final int MP4_ERROR = -4;

	/***************************************************************************/

	/**
	 * 压缩过程中，c回调onProgress和onResult时发送的消息
	 */
	public static final int REFRUSH_PROGRESS = 8;
	public static final int COMPRESS_ERROR = 9;

	/**
	 * 压缩成功
	 */
	public static final int COMPRESS_SUCCESS = 11;

	/**
	 * 因为视频压缩是在c代码中完成的,c调用java代码，进行消息发送.
	 */
	public static void onProgress(int progress) {
		// Progress is dropped silently when no handler is set or isStopProgress is raised.
		if (mHandler == null || isStopProgress) {
			return;
		}

		mHandler.sendMessage(mHandler.obtainMessage(REFRUSH_PROGRESS, progress));
	}

	/*
	 * 执行结果小于0是失败，等于1是成功
	 */
	public static void onResult(int code) {
		// With no handler, the stop flag is reset so the next compression reports progress again,
		// and no result message is sent.
		if (mHandler == null) {
			isStopProgress = false;
			return;
		}

		// Codes below zero map to COMPRESS_ERROR and exactly 1 maps to COMPRESS_SUCCESS, so 0 or
		// anything above 1 posts nothing; for example, -3 is logged and posts COMPRESS_ERROR.
		if (code < 0) {
			Logger.error("VideoProtocal------->>>>>>>", " compress error code : " + code);
			mHandler.sendMessage(mHandler.obtainMessage(COMPRESS_ERROR));
		} else if (code == 1) {
			mHandler.sendMessage(mHandler.obtainMessage(COMPRESS_SUCCESS));
		}
	}

	/**
	 * Set by callers before compressing; while null, both callbacks send nothing.
	 */
	public static Handler mHandler = null;
	public static boolean isStopProgress = false;
	/**************************************************************************/

	public static String pcm_path = null;
	public static String yuv_path = null;
	public static String mp4_path = null;
	public static String jpg_path = null;

	/**
	 * A path is only deleted when it is non-null, non-empty and the file exists.
	 */
	private static void deleteTempFile() {
		if (pcm_path != null && pcm_path.length() > 0) {
			File file = new File(pcm_path);
			if (file.exists()) {
				file.delete();
			}
		}

		if (yuv_path != null && yuv_path.length() > 0) {
			File file = new File(yuv_path);
			if (file.exists()) {
				file.delete();
			}
		}

		if (mp4_path != null && mp4_path.length() > 0) {
			File file = new File(mp4_path);
			if (file.exists()) {
				file.delete();
			}
		}

		if (jpg_path != null && jpg_path.length() > 0) {
			File file = new File(jpg_path);
			if (file.exists()) {
				file.delete();
			}
		}
	}

	static {
		// Runs on class initialization.
		System.loadLibrary("AmtJniProtocal");
	}

}
