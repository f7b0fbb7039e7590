/*
 * Callback contract between an HTTP download task and its owner: the owner supplies the file to
 * write into and receives start, progress, pause, cancel, success and JSON-reply events.
 */
package com.huawei.hotalk.logic.bitmap;

import com.lorvitro.android.error.SdNotEnoughSpaceException;
import com.lorvitro.android.error.SdUnavailableException;

import java.io.RandomAccessFile;

public  interface  DownloadCallback {

	RandomAccessFile openFile(String fileName, String contentType,
			long fileLength) throws SdUnavailableException,
			SdNotEnoughSpaceException;

	void onJsonResponse(byte[] data);

	void onStart();

	void onSuccess();

	void onProgress(long downloaded, long contentLen);

	void onPause();

	void onCancel();
}
