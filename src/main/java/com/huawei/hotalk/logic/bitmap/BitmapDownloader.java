/*
 * Reads an HTTP response body into a byte array and hands it to a BitmapListener. JSON responses
 * go out as raw bytes; anything else is decoded into a Bitmap first. Every instance shares one
 * static three-thread pool, created by the first constructor call, and getResult submits the task
 * to it. onSuccess runs the base-class handling first, then reads the inherited inputStream,
 * canceled flag, contentType and listener.
 */
package com.huawei.hotalk.logic.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lorvitro.android.service.executor.ServiceListener;
import com.lorvitro.android.service.executor.ThreadPool;
import com.lorvitro.android.service.http.HttpTask;
import com.lorvitro.android.service.http.TaskListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public final class BitmapDownloader extends HttpTask
{
    /**
     * Shared by every downloader in the process; it is created on first construction and never
     * replaced.
     */
    private static ThreadPool pool;

    public BitmapDownloader(TaskListener listener, String url)
    {
        super(listener);
        this.url = url;
        if (pool == null) {
            pool = new ThreadPool(3);
        }
    }

    @Override
    public final ServiceListener getResult()
    {
        if (pool != null) {
            // Whatever the pool returns for the submitted task is passed straight back to the
            // caller.
            return pool.submit(this);
        }
        return null;
    }

    @Override
    protected final void onSuccess(HttpResponse response) throws IOException, InterruptedException
    {
        Bitmap bitmap = null;
        super.onSuccess(response);
        byte[] result;

        if (inputStream != null)
        {
            ByteArrayOutputStream received = null;
            try
            {
                // Reads at most Content-Length bytes in 512-byte chunks, or up to the end of the
                // stream when there is no Content-Length. A stream that ends early gives a shorter result.
                Header lengthHeader = response.getLastHeader("Content-Length");
                // A Content-Length that is not a number throws NumberFormatException here. That is
                // not an IOException, so it is not caught below.
                int total = (lengthHeader != null)
                        ? Integer.parseInt(lengthHeader.getValue().trim()) : Integer.MAX_VALUE;
                // A negative declared length skips reading entirely. received stays null, so
                // result becomes null.
                if (total >= 0)
                {
                    received = new ByteArrayOutputStream();

                    byte[] data = new byte[512];
                    int read = 0;
                    int offset = 0;

                    // Math.min keeps the read within the declared length. With a length of 1000,
                    // it reads 512 bytes and then 488.
                    while (offset < total
                            && (read = inputStream.read(data, 0, Math.min(data.length, total - offset))) > 0) {
                        // The check comes after a read, so a chunk read just before cancellation
                        // is discarded.
                        if (canceled) {
                            break;
                        }
                        received.write(data, 0, read);
                        offset += read;
                    }
                }
            } catch (IOException e) {
                // keep whatever was read before the failure
            }
            result = (received != null) ? received.toByteArray() : null;
        } else {
            result = null;
        }

        // The listener gets the bytes even when they are null. A null listener means the result is
        // simply dropped.
        if ("application/json".equals(contentType)) {
            if (listener != null) {
                ((BitmapListener)listener).onBytesReceived(result);
            }
        } else {
            if (result != null) {
                // BitmapFactory returns null for data it cannot decode, so onBitmapReceived may
                // receive null.
                bitmap = BitmapFactory.decodeByteArray(result, 0, result.length);
            }
            if (listener != null) {
                ((BitmapListener)listener).onBitmapReceived(bitmap);
            }
        }
    }
}
