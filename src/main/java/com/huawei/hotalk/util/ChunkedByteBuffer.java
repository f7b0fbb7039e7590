/*
 * Collects written bytes in an ordered list of RecycledBuffer chunks, which callers drain one
 * chunk at a time from the front. New chunks come from a class-wide pool of soft references, whose
 * entries are purged through a reference queue, or are freshly allocated with at least 8192 bytes.
 * Instance methods synchronize on the buffer, while the shared pool is guarded by locking on the
 * pool list.
 */
package com.huawei.hotalk.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.LinkedList;
import java.util.ListIterator;

public final class ChunkedByteBuffer {
    /**
     * Shared by all instances and holding SoftReference entries to spare chunks, so the garbage
     * collector may clear their referents when memory runs low. Every access goes through
     * synchronized (pool).
     */
    static final LinkedList pool = new LinkedList();
    /**
     * Polled in obtainChunk, where each reference found on it is removed from the pool.
     */
    static final ReferenceQueue reclaimQueue = new ReferenceQueue();
    private LinkedList chunks = new LinkedList();

    public synchronized RecycledBuffer pollChunk() {
        // Returns null when nothing is buffered. A polled chunk leaves the list, so size() no
        // longer counts it.
        return this.chunks.isEmpty() ? null : (RecycledBuffer) this.chunks.removeFirst();
    }

    public synchronized void write(byte[] bArr, int offset, int count) {
        RecycledBuffer obtainChunk;
        int min;
        // Example: writing 100 bytes while the last chunk holds 8150 of 8192 fills the 42 free
        // bytes, then takes another chunk for the remaining 58. A count of zero or less writes
        // nothing.
        while (count > 0) {
            if (this.chunks.isEmpty()) {
                obtainChunk = obtainChunk(count);
                this.chunks.addLast(obtainChunk);
            } else {
                obtainChunk = (RecycledBuffer) this.chunks.getLast();
                // A chunk is full when its used length equals its array size. Only then is another
                // chunk appended, so a partly filled tail is always topped up first.
                if (obtainChunk.length == obtainChunk.data.length) {
                    obtainChunk = obtainChunk(count);
                    this.chunks.addLast(obtainChunk);
                }
            }
            // Copies as much as fits, then advances offset and lowers count by the same amount, so
            // the loop ends once every byte is placed.
            min = Math.min(count, obtainChunk.data.length - obtainChunk.length);
            System.arraycopy(bArr, offset, obtainChunk.data, obtainChunk.length, min);
            obtainChunk.length += min;
            count -= min;
            offset += min;
        }
    }

    public synchronized int size() {
        int total;
        ListIterator listIterator = this.chunks.listIterator(0);
        total = 0;
        while (listIterator.hasNext()) {
            total += ((RecycledBuffer) listIterator.next()).length;
        }
        return total;
    }

    private static RecycledBuffer obtainChunk(int minSize) {
        RecycledBuffer recycledBuffer;
        // Requests below 8192 bytes are raised to 8192, so many small writes share one chunk.
        if (minSize < 8192) {
            minSize = 8192;
        }
        synchronized (pool) {
            while (true) {
                // Dead entries are removed before one is taken, so the pool does not keep
                // references whose chunks are gone.
                SoftReference softReference = (SoftReference) reclaimQueue.poll();
                if (softReference == null) {
                    break;
                }
                pool.remove(softReference);
            }
            if (!pool.isEmpty()) {
                // If the soft referent was already cleared, a fresh chunk of minSize is allocated
                // instead.
                recycledBuffer = (RecycledBuffer) ((SoftReference) pool.removeFirst()).get();
                if (recycledBuffer == null) {
                    recycledBuffer = new RecycledBuffer(minSize);
                }
            } else {
                recycledBuffer = new RecycledBuffer(minSize);
            }
        }
        return recycledBuffer;
    }
}
