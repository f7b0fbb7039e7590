/*
 * Validates a download request, appends the mcode held in GlobalState to the URL, and hands the
 * work to an asynchronous request: a BitmapRequest for a plain download, or a DownloadFileRequest
 * with a TransferTask when a save path is given. Both methods return 0 once the request is
 * started, -2 for a missing argument and -3 while no mcode is set.
 */
package com.huawei.hotalk.iflayer.download.impl;

import android.text.TextUtils;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.iflayer.download.IfDownloadFile;
import com.huawei.hotalk.logic.bitmap.BitmapRequest;
import com.huawei.hotalk.logic.bitmap.DownloadFileRequest;
import com.huawei.hotalk.logic.bitmap.DownloadHandler;
import com.huawei.hotalk.logic.model.TransferTask;

public final class DownloadFileImpl implements IfDownloadFile {
	/**
	 * Created eagerly when the class loads, so getInstance() always returns this one object.
	 */
	private static DownloadFileImpl instance = new DownloadFileImpl();
	private final static String TAG = "IfDownloadFileImpl";

	public static DownloadFileImpl getInstance() {
		return instance;
	}

	@Override
	public final int startDownload(String url, DownloadHandler downloadHandler) {
		int result = 0;
		// Argument checks run before the mcode check, so a null handler yields -2 even while mcode
		// is empty.
		if (TextUtils.isEmpty(url) || downloadHandler == null) {
			Logger.log(TAG, "the url or downloadHandler param is null");
			result = -2;
		} else if (TextUtils.isEmpty(GlobalState.mcode)) {
			Logger.log(TAG, "download file stopped, mcode is empty.");
			result = -3;
		} else {
			// The mcode is joined with '&', not '?', so url should already have a query part: a
			// url ending in ?id=1 ends in ?id=1&mcode=X afterwards.
			url += "&mcode=" + GlobalState.mcode;
			Logger.log(TAG, "----start downloadFile, url = " + url);
			BitmapRequest bitmapRequest = new BitmapRequest(downloadHandler,
					url);
			bitmapRequest.execute();
		}
		return result;
	}

	@Override
	public final int startDownloadToPath(String url, String savepath,
			DownloadHandler downloadHandler) {
		int result = 0;
		if (TextUtils.isEmpty(url) || TextUtils.isEmpty(savepath)
				|| downloadHandler == null) {
			Logger.log(TAG, "the url or savepath or downloadHandler param is null");
			result = -2;
		} else if (TextUtils.isEmpty(GlobalState.mcode)) {
			Logger.log(TAG, "download file stopped, mcode is empty.");
			result = -3;
		} else {
			url += "&mcode=" + GlobalState.mcode;
			TransferTask task = new TransferTask();
			task.subtitle = null;
			task.title = url;
			task.path = task.subtitle;
			task.md5 = savepath + task.path;
			task.setHandler(downloadHandler);
			task.progress = 3;
			Logger.log(TAG, "----start downloadFile, url = " + url);
			DownloadFileRequest request = new DownloadFileRequest(url);
			request.setHandler(downloadHandler);
			request.setDownloadTask(task);
			// The listener returned by execute() is attached to the task only after the request
			// has started.
			task.setServiceListener(request.execute());
		}
		return result;
	}
}
