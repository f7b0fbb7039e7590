/*
 * Downloads an image and decodes it with BitmapFactory, then passes the result to the listener,
 * cast to BitmapCallback. The base request calls onSuccess for 200 and 206 replies. onSuccess
 * reads the body into memory, never past the Content-Length limit, and decodes it. All instances
 * share one static ThreadPool(4), created by the first constructor call.
 */
package com.lorvitro.android.service.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

import com.lorvitro.android.service.executor.ServiceListener;
import com.lorvitro.android.service.executor.ThreadPool;

public final class BitmapDownloadTask extends HttpTask {
	
	public BitmapDownloadTask(TaskListener listener, String url) {
		super(listener);
		this.url = url;
		if (pool == null) {
			pool = new ThreadPool(4);
		}
	}

	private static ThreadPool pool = null;
	
	@Override
	public final ServiceListener getResult() {
		if (pool != null) {
			return pool.submit(this);
		}
		return null;
	}

	@Override
	protected final void onSuccess(HttpResponse response) throws IOException, InterruptedException {
		
		super.onSuccess(response);
		
		Bitmap bitmap = null;
		
		if (this.inputStream != null) {
			byte[] result = null;
			int writeStart = 0;
			int count = 0;
			byte[] b = null;
			
			try {
				// Reads at most Content-Length bytes, e.g. 1300 as 512, 512, 276, or to end of stream
				// when the header is absent; stops early on end of stream or cancel.
				Header lenHeader = response.getLastHeader("Content-Length");
				int contentLen = lenHeader == null ? Integer.MAX_VALUE : Integer.parseInt(
						lenHeader.getValue().trim());
				// A negative Content-Length skips reading and leaves bitmap null. A non-numeric
				// one throws NumberFormatException out of this method, which execute then reports
				// as a connection error.
				if (contentLen >= 0) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					b = new byte[512];
					while(writeStart < contentLen
							&& (count = this.inputStream.read(b, 0,
									Math.min(b.length, contentLen - writeStart))) > 0
							&& (!this.canceled)){
		                out.write(b, 0, count);
		                writeStart += count;
		            }
					result = out.toByteArray();
					
					// decodeByteArray returns null for bytes it cannot decode, such as a truncated
					// or empty body.
					bitmap = BitmapFactory.decodeByteArray(
							result, 0, result.length);
				}
			} catch (IOException e) {
				
			}
		}
		
		// The callback follows every read attempt, with a null bitmap when there was no stream, an
		// IOException was swallowed, or decoding failed, so listeners must accept null.
		if (listener != null){
			((BitmapCallback)this.listener).onLoaded(bitmap);
		}
	}
	
}
