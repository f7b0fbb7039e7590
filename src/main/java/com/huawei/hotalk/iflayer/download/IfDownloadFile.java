package com.huawei.hotalk.iflayer.download;

import com.huawei.hotalk.logic.bitmap.DownloadHandler;

/**
 * Entry point for fetching a file by URL. Results arrive through the given DownloadHandler; the
 * return code only reports whether the request could be started.
 */
public interface IfDownloadFile {

	/**
	 * Start to download file
	 * 
	 * @param url
	 *            if the url param is null or empty, the method returns -2
	 * @param downloadHandler
	 *            if the downloadHandler param is null, the method returns -2
	 * @return 0 on success, -3 if no mcode is available
	 */
	public int startDownload(String url, DownloadHandler downloadHandler);

	/**
	 * Start to download file
	 * 
	 * @param url
	 *            if the url param is null or empty, the method returns -2
	 * @param downloadHandler
	 *            if the downloadHandler param is null, the method returns -2
	 * @param savepath
	 *            if the savepath param is null or empty, the method returns -2
	 * @return 0 on success, -3 if no mcode is available
	 */
	public int startDownloadToPath(String url, String savepath,
			DownloadHandler downloadHandler);
}
