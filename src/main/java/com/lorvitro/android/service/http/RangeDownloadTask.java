/*
 * Downloads a response body into a file the listener opens, reporting its lifecycle and progress
 * through DownloadListener. doRequest announces the start and runs the base request. It signals
 * completion only when onSuccess has read the full expected length. onSuccess sizes the file,
 * streams the body in 128-byte chunks and runs a ProgressTask every second. Cancel and pause turn
 * failures into onStop or onPause instead of error callbacks. All instances share one static pool
 * built with GlobalState.downloadPoolType.
 */
package com.lorvitro.android.service.http;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

import com.lorvitro.android.core.NetException;
import com.lorvitro.android.util.log.Logger;
import com.lorvitro.android.error.SdNotEnoughSpaceException;
import com.lorvitro.android.error.SdUnavailableException;
import com.lorvitro.android.service.executor.ServiceListener;
import com.lorvitro.android.service.executor.ThreadPool;
import com.lorvitro.android.service.storage.FileUtil;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.util.StringUtil;

public final class RangeDownloadTask extends HttpTask {
	
	public RangeDownloadTask(TaskListener listener, String url) {
		super(listener);
		this.url = url;
		if (pool == null) {
			pool = new ThreadPool(GlobalState.downloadPoolType);
		}
	}
	
	/**
	 * Reached from the error hooks when paused is already set, so the assignment only repeats it
	 * before onPause.
	 */
	private void notifyPause() {
		this.paused = true;
		if (this.listener != null)
			((DownloadListener)this.listener).onPause();
	}
	
	private static ThreadPool pool = null;
	
	@Override
	public final ServiceListener getResult() {
		if (pool != null){
			return pool.submit(this);
		}
		return null;
	}
	
	/**
	 * Called from the ProgressTask timer thread as well as the worker thread, so the listener's
	 * onProgress can run on either.
	 */
	public final void onProgress(long progress, long fileLenght) {
		if (this.listener != null) {
			((DownloadListener)this.listener).onProgress(progress, fileLenght);
		}
	}
	
	private Timer timer2;
	
	/**
	 * A cancel ends in stop and onStop, and a pause in onPause; only a task in neither state
	 * reports an error.
	 */
	@Override
	protected final void onException(Exception e) {
		if (this.canceled) {
			stop();
		} else if (this.paused) {
			notifyPause();
		} else {
			super.onException(e);
		}
	}
	
	/**
	 * An SD-card failure while neither flag is set reaches super here and becomes onError with
	 * statusCode 1014 or 1016.
	 */
	@Override
	protected final void onInterrupted(InterruptedException e) {
		if (this.canceled) {
			stop();
		} else if (this.paused) {
			notifyPause();
		} else {
			super.onInterrupted(e);
		}
	}
	
	/**
	 * Set only after onSuccess reads the whole body; doRequest resets it so each run starts false.
	 */
	private boolean finished = false;
	
	@Override
	protected final void doRequest() throws IOException, InterruptedException, NetException {
		finished = false;
		if (listener != null) {
			((DownloadListener)listener).onStart();
		}
		
		// Any exception here skips the finish logic, and execute routes it to the hooks above.
		super.doRequest();
		
		if (listener != null && finished) {
			// small downloads report the final progress and finish a little later
			if ((breakpoint + contentLen) / 1024L < 500L) {
				onProgress(breakpoint + downloaded, breakpoint + contentLen);
				// A one-shot timer per download; its task cancels the timer in finally, so the
				// timer thread ends after onFinish.
				final Timer timer1 = new Timer();
				final TimerTask successTask = new SuccessTask(this);
				TimerTask timeoutTask = new TimerTask() {
					@Override
					public void run() {
						try {
							successTask.run();
						} finally {
							timer1.cancel();
						}
					}
				};
				timer1.schedule(timeoutTask, 500L);
			}else {
				((DownloadListener)listener).onFinish();
			}
			
		}
	}
	
	@Override
	protected final void onSuccess(HttpResponse response) throws IOException, InterruptedException {
		
		super.onSuccess(response);
		
		// Starts from the entity length that super has just stored.
		long len = contentLength;
		boolean lenKnown = false;
		// Cancels the externally set timeout before the long body read; the field is replaced by
		// the progress task below.
		cancelTimeout();
		Header h = response.getLastHeader("Content-Length");
		String lengthText = h != null ? h.getValue() : null;
		if (lengthText != null && lengthText.length() > 0) {
			try {
				// A malformed Content-Length is only printed, leaving lenKnown false, so the
				// end-of-body length check is skipped.
				contentLen = Long.parseLong(lengthText.trim());
				lenKnown = true;
				Logger.log("readDownloadData", "contentLen:" + contentLen);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			h = response.getFirstHeader("content-range");
			String contenRange = h != null ? h.getValue() : null;
			Logger.log("contentRange", "contentRange:" + contenRange);
			if (contenRange != null) {
				// With no Content-Length, the total after '/' minus breakpoint gives the remaining
				// length. For example, "bytes 1000-4999/5000" with breakpoint 1000 gives 4000.
				String[] range = StringUtil.split(contenRange, "/");
				contentLen = Long.parseLong(range[1])-breakpoint;
				lenKnown = true;
			}
		}
		byte[] b = null;
		try {
			long isLen = inputStream.available();
			Logger.log("readDownloadData", " fileLenght:" + len
					+ " conentLen:" + contentLen
					+ " isLen:" + isLen);
			// len becomes the largest of the entity length, the header length and available(); for
			// example, -1, 4000 and 1024 give 4000.
			len = len > contentLen ? len : contentLen;
			len = len > isLen ? len : isLen;
			Logger.log("a: ", "breakpoint: " + breakpoint + " totalLen: " + (breakpoint+len));
			// The first progress report shows only the earlier breakpoint as done.
			onProgress(breakpoint, breakpoint+len);
			b = new byte[128];
			// A null file ends the method without setting finished, so no onFinish follows; the SD
			// exceptions the listener throws are mapped below.
			file = ((DownloadListener)listener).openFile(len);
			if (file == null) {
				return;
			}
			timer2 = new Timer();
			// Stored in the inherited timeoutTask field, so a later cancelTimeout would also stop
			// progress reports.
			timeoutTask = new ProgressTask(this);
			// Reports immediately and then every second until timer2 is canceled.
			timer2.schedule(timeoutTask, 0L, 1000L);
			byte[] arrayOfByte2;
			int i;
			while ((i = inputStream.read(b, 0, b.length)) != -1) {
				// The flags are checked after each read, so a pause or cancel takes effect within
				// one chunk.
				if (this.canceled || this.paused) {
					throw new InterruptedException();
				}
				
				if (i > 0) {
					// A switch in GlobalState that each running download checks before writing its
					// next chunk.
					if (!GlobalState.downloadAllowed) {
						throw new InterruptedException();
					}
					// Copies only the i bytes actually read, so a short last chunk writes no stale
					// buffer bytes.
					arrayOfByte2 = new byte[i];
					System.arraycopy(b, 0, arrayOfByte2, 0, i);
					// FileUtil.write signals failure with -1, which becomes an IOException.
					int n = FileUtil.write(file, arrayOfByte2);
					if (n != -1) {
						downloaded += n;
						if (this.canceled || this.paused) {
							timer2.cancel();
							throw new InterruptedException();
						}
					} else {
						throw new IOException();
					}
				}
			}
			// A short body, e.g. 3000 of 4000 bytes, counts as interrupted; with a length header,
			// completion needs downloaded to equal len.
			if (lenKnown && len != downloaded){
				throw new InterruptedException();
	        }else if (this.paused || this.canceled) {
	        	timer2.cancel();
				throw new InterruptedException();
			} else {
				timer2.cancel();
				// Only this path lets doRequest report the finish.
				finished = true;
			}
		} catch (IOException e) {
			
			// Rethrown without a message, so onConnError, when it fires, receives just
			// "java.io.IOException".
			throw new IOException();
        } catch (SdUnavailableException e) {
        	// The listener's SD failures become status codes and messages; neither flag set gives,
        	// for example, onError(1016, "SDUnavailableException").
        	statusCode = 1016;
			throw new InterruptedException("SDUnavailableException");
		} catch (SdNotEnoughSpaceException e) {
			statusCode = 1014;
			throw new InterruptedException("SDNotEnouchSpaceException");
		} finally {
			// Stops the progress timer on every exit, including exceptions.
			if (timer2 != null) {
				timer2.cancel();
			}
		}
	}
	
	/**
	 * Called by the hooks on cancel and also usable directly; either way it closes the connection
	 * and then calls onStop.
	 */
	public final void stop() {
		super.stop();
		if (listener != null) {
			((DownloadListener)listener).onStop();
		}
	}
}
