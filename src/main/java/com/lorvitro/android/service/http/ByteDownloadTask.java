/*
 * Downloads a whole response body into memory and hands it to the listener, cast to DataCallback.
 * readData copies inputStream in 128-byte chunks. It checks the canceled flag before and after
 * each write, and throws InterruptedException to abandon the partial data. It runs for 200 and 206
 * replies unless a header named by GlobalState.nspStatusKey is present, and also for 400 replies
 * through onResponse. All instances share one static ThreadPool(3), created by the first
 * constructor call.
 */
package com.lorvitro.android.service.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;

import com.lorvitro.android.service.executor.ServiceListener;
import com.lorvitro.android.service.executor.ThreadPool;
import com.huawei.hotalk.config.GlobalState;

public final class ByteDownloadTask extends HttpTask {
	
	public ByteDownloadTask(TaskListener listener, String url, int timeout) {
		super(listener);
		this.url = url;
		// Replaces the 30000 ms default wait for this task only.
		this.timeout = timeout;
		if (pool == null) {
			pool = new ThreadPool(3);
		}
	}
	
	private void readData() throws IOException, InterruptedException {
		ByteArrayOutputStream ba = null;
		try {
			ba = new ByteArrayOutputStream();
			byte[] b = new byte[128];
			int n;
			while ((n = inputStream.read(b)) != -1) {
				if (this.canceled) {
					ba.toByteArray();
					ba.close();
					throw new InterruptedException();
				}
				ba.write(b, 0, n);
				if (this.canceled) {
					ba.toByteArray();
					ba.close();
					throw new InterruptedException();
				}
			}
			byte[] data = ba.toByteArray();
			if (this.listener != null) {
				((DataCallback)this.listener).onData(data);
			}
		} finally {
			if (ba != null){
				ba.close();
			}
		}
	}

	private static ThreadPool pool = null;
	
	@Override
	public final ServiceListener getResult() {
		if (pool != null){
			return pool.submit(this);
		}
		return null;
	}
	
	@Override
	protected final void onResponse(HttpResponse response) throws IOException, InterruptedException {
		super.onResponse(response);
		
		readData();
	}
	
	@Override
	protected final void onSuccess(HttpResponse response) throws IOException, InterruptedException {
		super.onSuccess(response);
		
		// When that header is present, its value becomes statusCode and the body is never read.
		// The listener gets onError with that code and the header name as the message.
		if (response.containsHeader(GlobalState.nspStatusKey)) {
			statusCode = Integer.parseInt(
					response.getLastHeader(GlobalState.nspStatusKey).getValue());
			reportError(GlobalState.nspStatusKey);
		} else {
			readData();
		}
	}
}
