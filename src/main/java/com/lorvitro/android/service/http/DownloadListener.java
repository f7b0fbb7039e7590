/*
 * Extra callbacks RangeDownloadTask casts its listener to. The listener supplies the output file
 * sized for the expected length and receives lifecycle and progress events, some of them on timer
 * threads.
 */
package com.lorvitro.android.service.http;

import java.io.RandomAccessFile;

import com.lorvitro.android.error.SdNotEnoughSpaceException;
import com.lorvitro.android.error.SdUnavailableException;

public interface DownloadListener {
	public RandomAccessFile openFile(long fileLenght) throws SdUnavailableException, SdNotEnoughSpaceException;
	public void onProgress (long progress, long contentLen);
	public void onPause ();
	public void onStop ();
	public void onStart ();
	public void onFinish() ;
}
