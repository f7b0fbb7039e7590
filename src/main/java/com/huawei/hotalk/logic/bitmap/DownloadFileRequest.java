/*
 * Drives one file download and turns its events into Handler messages. Before a task is created,
 * setDownloadTask must supply the TransferTask. That task's md5 field names the local file, and
 * its total decides whether a ranged resume request is sent. createTask builds an
 * HttpDownloadRequest with this object as its callback; that request calls openFile for the output
 * file and then the start, progress, success, pause, cancel or JSON callbacks. Progress and
 * completion messages carry the shared TransferTask, and pause, cancel, success and the error
 * callbacks clear that task and cancel the HTTP task if one exists.
 */
package com.huawei.hotalk.logic.bitmap;

import android.text.TextUtils;

import com.lorvitro.android.core.ExtraJson;
import com.lorvitro.android.core.ExtraJsonArray;
import com.lorvitro.android.core.NetException;
import com.lorvitro.android.util.log.Logger;
import com.lorvitro.android.error.MessageHolderException;
import com.lorvitro.android.error.SdNotEnoughSpaceException;
import com.lorvitro.android.error.SdUnavailableException;
import com.lorvitro.android.service.http.HttpTask;
import com.lorvitro.android.service.storage.FileUtil;
import com.huawei.hotalk.logic.model.TransferTask;
import com.huawei.hotalk.logic.request.BaseRequest;
import com.huawei.hotalk.util.CommonUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;

public final class DownloadFileRequest extends BaseRequest implements
		DownloadCallback {

	private TransferTask downloadTask;

	public DownloadFileRequest(String url) {
		super(url);
		setRetryCount(1);
	}

	/**
	 * Drops the current TransferTask and cancels the HTTP task if one was created; afterwards
	 * setDownloadTask must be called again before createTask, which dereferences downloadTask.
	 */
	private void reset() {
		downloadTask = new TransferTask();
		downloadTask = null;
		if (task != null) {
			super.cancelTask();
		}
	}

	@Override
	protected final HttpTask createTask() {
		HttpTask task = new HttpDownloadRequest(this, url);
		long breakPoint = 0L;
		// With no local file name yet there is nothing to resume, so the download starts from byte
		// zero.
		if (TextUtils.isEmpty(downloadTask.path)) {
			breakPoint = 0L;
		} else {
			breakPoint = FileUtil.getFileLength(downloadTask.md5);
		}
		
		// A partial file shorter than total is resumed; an empty or missing file starts fresh, and
		// a file already at or beyond total is deleted so the whole body is fetched again.
		if (breakPoint == 0 || breakPoint >= downloadTask.total) {
			if (breakPoint != 0 && breakPoint >= downloadTask.total) {
				FileUtil.deleteFile(downloadTask.md5);
			}
		} else {
			task.setBreakpoint(breakPoint);
			// Example: 4096 bytes on disk and total 10000 give bytes=4096-10000, and the task adds
			// 4096 to its progress figures.
			StringBuffer range = new StringBuffer("bytes=");
			long start = breakPoint;
			long end = downloadTask.total;
			range.append(start).append("-").append(end);
			headers.put("RANGE", range.toString());
		}
		downloadTask.progress = 3;
		downloadTask.state = 0;
		return task;
	}

	@Override
	protected final void buildParams() {

	}

	/**
	 * Chooses a local name only while path is empty: the header-derived name, else a unique temp
	 * name from the content type's subtype, else a .dat temp name. The name is appended to md5, so
	 * a later resume finds the same file through md5. Returns null if the file cannot be created,
	 * and reports code 1014 through onError when a MessageHolderException is raised.
	 */
	@Override
	public final RandomAccessFile openFile(String contentDisposition, String contentType,
			long fileLength) throws SdUnavailableException,
			SdNotEnoughSpaceException {

		String dirPath;
		File mFile;
		RandomAccessFile mAccessFile = null;
		try {
			if (TextUtils.isEmpty(downloadTask.path)) {
				String dispositionName = fileNameOf(contentDisposition);
				if (!TextUtils.isEmpty(dispositionName)) {
					downloadTask.path = dispositionName;
				} else if (!TextUtils.isEmpty(contentType)) {
					// For example image/png yields png, giving a temp name built from .png and
					// png; a type without a slash is used whole.
					String filename = contentType.substring(contentType.lastIndexOf("/") + 1);
					downloadTask.path = CommonUtil.createUniqueTempName("."
							+ filename, filename);
				} else {
					downloadTask.path = CommonUtil.createUniqueTempName(
							".dat", "dat");
				}

				downloadTask.md5 += downloadTask.path;
			}
			
			// The directory part of md5 is everything up to and including its last slash, or empty
			// when there is no slash.
			String subDir = downloadTask.md5.substring(0, downloadTask.md5.lastIndexOf("/") + 1);
			dirPath = FileUtil.buildFilePath(fileLength, subDir);
			mFile = FileUtil.resolveFile(dirPath, downloadTask.path);
			mAccessFile = new RandomAccessFile(mFile, "rw");
			Logger.debug("SolnoraDownloadFileRequest",
					"---- download start, create local file path = " + dirPath
							+ downloadTask.path);
		} catch (IOException ioe) {
			Logger.debug("SolnoraDownloadFileRequest", ioe.getMessage());
		} catch (MessageHolderException e) {
			onError(1014, "NotEnoughSpaceException");
			Logger.debug("SolnoraDownloadFileRequest", e.getMessage());
		}
		return mAccessFile;
	}

	/**
	 * Keeps only the text after the last forward or back slash, trimmed, and rejects empty, dot
	 * and dot-dot results; for example a/b\c.txt gives c.txt and a/.. gives null.
	 */
	private static String fileNameOf(String name) {
		if (TextUtils.isEmpty(name)) {
			return null;
		}
		int cut = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		String base = name.substring(cut + 1).trim();
		if (base.length() == 0 || ".".equals(base) || "..".equals(base)) {
			return null;
		}
		return base;
	}

	@Override
	public final void onPause() {
		// Posts code 4 with the task before reset clears the field, so the message still holds the
		// task.
		handler.sendMessage(handler.obtainMessage(4,
				downloadTask));
		reset();
	}

	@Override
	public final void onStart() {
		handler.sendMessage(handler.obtainMessage(6,
				downloadTask));
	}

	/**
	 * Posts the error code itself as the message what, with requestCode as arg1, then clears
	 * state.
	 */
	@Override
	public final void onError(int errorType, String error) {
		if (handler != null) {
			handler.sendMessage(handler.obtainMessage(errorType, requestCode,
					0, downloadTask));
		}
		reset();
	}

	@Override
	public final void onProgress(long downloaded, long contentLen) {
		Logger.debug("downloadFile", "Download onProgressChanged.");
		downloadTask.total = contentLen;
		downloadTask.size = downloaded;
		if (downloadTask.progress != 1) {
			downloadTask.progress = 1;
		}
		handler.sendMessage(handler.obtainMessage(1,
				downloadTask));
	}

	@Override
	public final void onConnError(String errorMsg) {
		if (handler != null) {
			handler.sendMessage(handler.obtainMessage(
					500, requestCode, 0,
					downloadTask));
		}
		reset();
	}

	@Override
	public final void onTimeout(String errorMsg) {
		if (handler != null) {
			handler.sendMessage(handler.obtainMessage(
					520, requestCode, 0,
					downloadTask));
		}
		reset();
	}

	public final void setDownloadTask(TransferTask downloadTask) {
		this.downloadTask = downloadTask;
	}

	@Override
	public final void onCancel() {
		reset();
	}

	@Override
	public final void onSuccess() {
		Logger.debug("downloadFile", "Download success.");
		if (handler != null) {
			handler.sendMessage(handler.obtainMessage(2,
					downloadTask));
		}
		reset();
	}

	/**
	 * A JSON reply instead of file bytes is treated as a failure, and the failure log line is
	 * written whatever res holds. The body is decoded as UTF-8, a single object is wrapped in
	 * brackets so both forms parse as an array, and the first element's res field picks the
	 * message code. 101 and 104 share one code; any other value, including 0 when the body is not
	 * JSON, posts 111118 with no object.
	 */
	@Override
	public final void onJsonResponse(byte[] response) {
		int resCode = 0;
		ExtraJson extrajson = null;
		try {
			String jsonStr = new String(response, "UTF-8");
			if (ExtraJson.isJsonObject(jsonStr) || ExtraJson.isJsonArray(jsonStr)) {
				if(!jsonStr.startsWith("[")) {
					jsonStr = "[" + jsonStr + "]";
				}
				ExtraJsonArray extra = new ExtraJsonArray(jsonStr);
				extrajson = extra.getObject(0);
				resCode = Integer
						.parseInt(extrajson.getString("res"));
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();

		} catch (NetException e) {
			e.printStackTrace();
		}

		Logger.debug("SolnoraDownloadFileRequest",
				"----download from solnora multimedia server fail, resCode="
						+ resCode);
		switch (resCode) {
		case 101:
		case 104:
			handler.sendMessage(handler.obtainMessage(
					111111,
					extrajson));
			break;
		case 102:
			handler.sendMessage(handler.obtainMessage(
					111112,
					extrajson));
			break;
		case 103:
			handler.sendMessage(handler
					.obtainMessage(
							111113,
							extrajson));
			break;
		case 201:
			handler.sendMessage(handler.obtainMessage(
					111114,
					extrajson));
			break;
		case 202:
			handler.sendMessage(handler.obtainMessage(
					111115,
					extrajson));
			break;
		default:
			handler.sendMessage(handler
					.obtainMessage(111118));
			break;
		}
	}

}
