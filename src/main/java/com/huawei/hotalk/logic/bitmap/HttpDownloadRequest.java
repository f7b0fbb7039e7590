/*
 * Performs the HTTP transfer for a download on one ThreadPool shared by every instance. The
 * listener must implement DownloadCallback, since each event casts it. doRequest sends start and
 * the final success, onSuccess opens the output file and reports progress, and the exception hooks
 * and stop report pause or cancel. A JSON reply is read whole and handed to onJsonResponse. Any
 * other body is streamed into the file from openFile, counted after breakpoint when resuming,
 * while a timer runs ProgressTask every 500 ms.
 */
package com.huawei.hotalk.logic.bitmap;

import com.lorvitro.android.core.NetException;
import com.lorvitro.android.util.log.Logger;
import com.lorvitro.android.error.SdNotEnoughSpaceException;
import com.lorvitro.android.error.SdUnavailableException;
import com.lorvitro.android.service.http.HttpTask;
import com.lorvitro.android.service.http.TaskListener;
import com.lorvitro.android.service.executor.ThreadPool;
import com.lorvitro.android.service.executor.ServiceListener;
import com.lorvitro.android.service.storage.FileUtil;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Timer;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public final class HttpDownloadRequest extends HttpTask {

	/**
	 * Static and created by the first constructor call, so all downloads share one pool built from
	 * GlobalState.connectionConfig.
	 */
	private static ThreadPool httpClient2 = null;
	private Timer progressTimer;
	private boolean finished = false;

	public HttpDownloadRequest(TaskListener mCallBack, String url) {
		super(mCallBack);
		this.url = url;
		if (httpClient2 == null) {
			httpClient2 = new ThreadPool(GlobalState.connectionConfig);
		}
	}

	/**
	 * Sets paused and tells the listener, which posts the pause message and clears its task.
	 */
	private void markPaused() {
		paused = true;
		if (listener != null) {
			((DownloadCallback) listener).onPause();
		}
	}

	@Override
	public final ServiceListener getResult() {
		ServiceListener result = null;
		if (null != httpClient2) {
			result = httpClient2.submit(this);
		}
		return result;
	}

	public final void reportProgress(long downloaded, long contentLen) {
		if (listener != null) {
			((DownloadCallback) listener).onProgress(downloaded,
					contentLen);
		}
	}

	/**
	 * Cancel and pause both end the transfer by throwing, so they are told apart here: cancel runs
	 * stop, which notifies onCancel; pause notifies onPause; only other failures reach the base
	 * handling.
	 */
	@Override
	protected final void onException(Exception e) {
		if (canceled) {
			stop();
		} else {
			if (paused) {
				markPaused();
			} else {
				super.onException(e);
			}
		}
	}

	@Override
	protected final void onInterrupted(InterruptedException e) {
		if (canceled) {
			stop();
		} else {
			if (paused) {
				markPaused();
			} else {
				super.onInterrupted(e);
			}
		}

	}

	@Override
	protected final void doRequest() throws IOException, InterruptedException, NetException {
		finished = false;
		if (listener != null) {
			((DownloadCallback) listener).onStart();
		}
		super.doRequest();
		if (listener != null) {
			// Totals under 500 KB get a final progress report and a success callback 500 ms later.
			// Example: breakpoint 0 and contentLen 300000 give 292, so success is delayed; 600000
			// gives 585 and onSuccess fires at once.
			long inputStreamSize = breakpoint + contentLen;
			if (inputStreamSize / 1024 < 500) {
				reportProgress(breakpoint + downloaded, breakpoint + contentLen);
				Timer timer = new Timer();
				timer.schedule(new SuccessCallbackTask(this), 500);
			} else {
				((DownloadCallback) listener).onSuccess();
			}
		}
	}

	@Override
	protected final void onSuccess(HttpResponse response) throws IOException,
			InterruptedException {
		super.onSuccess(response);
		byte[] jsonData = null;

		// A JSON body is not saved to disk; it is read in 512-byte chunks into a buffer sized by
		// Content-Length when present, otherwise into a growing stream.
		if ("application/json".equals(contentType)) {
			if (inputStream != null) {
				try {
					Header lenHeader = response.getLastHeader("Content-Length");
					int len = lenHeader != null ? Integer.parseInt(lenHeader.getValue().trim()) : -1;
					if (len != -1) {
						jsonData = new byte[len];
						final byte[] tmp = new byte[512];
						int readCounter = 0;
						int localReadCounter = 0;
						while ((readCounter = inputStream.read(tmp)) > 0) {
							if (canceled) {
								break;
							}
							System.arraycopy(tmp, 0, jsonData, localReadCounter, readCounter);
							localReadCounter += readCounter;
						}
					} else {
						ByteArrayOutputStream jsonBuffer = new ByteArrayOutputStream();
						final byte[] tmp = new byte[512];
						int readCounter;
						while ((readCounter = inputStream.read(tmp)) > 0) {
							if (canceled) {
								break;
							}
							jsonBuffer.write(tmp, 0, readCounter);
						}
						jsonData = jsonBuffer.toByteArray();
					}
				} catch (IOException e) {
					throw e;
				}
			}
			if (listener != null) {
				((DownloadCallback) listener).onJsonResponse(jsonData);
			}
		} else {
			// From here the body is file data, so the request timeout is cancelled before the
			// read.
			cancelTimeout();
			Header contentLenHeader = response.getLastHeader("Content-Length");
			String contentLenHeaderValue = contentLenHeader != null ? contentLenHeader
					.getValue() : null;// 获取文件长度
			if (contentLenHeaderValue != null && contentLenHeaderValue.length() > 0) {
				try {
					contentLen = Long
							.parseLong(contentLenHeaderValue.trim());
					Logger.debug("readDownloadData", "contentLen:" + contentLen);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				//从content-range中获取剩余长度
				Header hearder = response.getFirstHeader("content-range");
				String contentRangeHeaderValue = hearder != null ? hearder.getValue() : null;
				Logger.debug("contentRange", "contentRange:" + contentRangeHeaderValue);
				if (contentRangeHeaderValue != null) {
					// The part after the slash is the full size; subtracting breakpoint leaves the
					// bytes still to come, e.g. bytes 4096-9999/10000 with breakpoint 4096 gives
					// 5904.
					String tmpAllLen = StringUtil.split(contentRangeHeaderValue, "/")[1];
					contentLen = Long.parseLong(tmpAllLen) - breakpoint;

				}

			}
			long isLen;
			try {
				isLen = inputStream.available();				
				Logger.debug("readDownloadData", " fileLenght:" + contentLength
						+ " conentLen:" + contentLen + " isLen:" + isLen);
				// contentLength becomes the largest of its previous value, the header length and
				// the stream's available bytes; it is the size passed to openFile and the count
				// the loop must reach.
				contentLength = contentLength > contentLen ? contentLength
						: contentLen;
				contentLength = contentLength > isLen ? contentLength : isLen;
				Logger.debug("a: ", "breakpoint: " + breakpoint + " totalLen: "
						+ (contentLength + breakpoint));
				// Progress starts at breakpoint out of breakpoint plus contentLength, so a resumed
				// file shows its existing part.
				reportProgress(breakpoint, contentLength + breakpoint);
				byte[] buf = new byte[128];
				int len;
				file = ((DownloadCallback) listener).openFile(
						fileName, contentType,
						contentLength);

				// If openFile returned null nothing is read and finished stays false.
				if (file != null) {
					progressTimer = new Timer();
					timeoutTask = new ProgressTask(this);
					progressTimer.schedule(timeoutTask, 0, 500);
					// Each chunk is copied to an exact-length array before writing. Cancel, pause
					// or GlobalState.downloadEnabled being false abort with InterruptedException,
					// which onInterrupted sorts into cancel, pause or error.
					while ((len = inputStream.read(buf)) != -1) {
						if (canceled || paused) {
							throw new InterruptedException();
						}
						if (len > 0) {
							if(GlobalState.downloadEnabled){
								byte[] tmp = new byte[len];
								System.arraycopy(buf, 0, tmp, 0, len);

								int count = FileUtil.write(file, tmp);
								if (count == -1) {
									throw new IOException();
								}
								downloaded += count;
								if (canceled || paused) {
									progressTimer.cancel();
									throw new InterruptedException();
								}
							}else {
								throw new InterruptedException();
							}
						}

					}
					// A short body counts as interrupted rather than finished and leaves the
					// partial file in place, which createTask can resume with a Range header.
					if (contentLength != downloaded) {
						throw new InterruptedException();
					}
					if (paused || canceled) {
						progressTimer.cancel();
						throw new InterruptedException();
					}
					progressTimer.cancel();
					finished = true;
				}
			} catch (IOException e) {
				throw new IOException();
			} catch (SdUnavailableException e) {
				// Storage errors set statusCode to 1016 or 1014 and are rethrown as
				// InterruptedException with a message.
				statusCode = 1016;
				throw new InterruptedException("SDUnavailableException");
			} catch (SdNotEnoughSpaceException e) {
				statusCode = 1014;
				throw new InterruptedException("SDNotEnouchSpaceException");
			} finally {
				// Stops the progress timer on every exit path, including the rethrows above.
				if (progressTimer != null) {
					progressTimer.cancel();
				}
			}
		}
	}

	@Override
	public final void stop() {
		super.stop();
		if (listener != null) {
			((DownloadCallback) listener).onCancel();
		}
	}

}
