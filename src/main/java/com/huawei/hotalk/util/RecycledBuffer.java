package com.huawei.hotalk.util;

import java.lang.ref.SoftReference;

/**
 * One chunk of a ChunkedByteBuffer: data holds the bytes, length how many are used. recycle()
 * puts the chunk back into the shared pool.
 */
public final class RecycledBuffer {
    public final byte[] data;
    public int length;

    RecycledBuffer(int size) {
        this.data = new byte[size];
        this.length = 0;
    }

    public void recycle() {
        this.length = 0;
        synchronized (ChunkedByteBuffer.pool) {
            ChunkedByteBuffer.pool.addLast(new SoftReference(this, ChunkedByteBuffer.reclaimQueue));
        }
    }
}
