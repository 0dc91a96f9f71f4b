/*
 * Turns every write call into one separate queued byte array, so that a consumer thread can take
 * writes whole and in order through poll or drainTo without sharing a buffer with the writer. The
 * queue is unbounded, so offer never rejects and writers never block; arrays that nobody reads
 * keep accumulating.
 */
package stc.skymobi.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An OutputStream that queues each write as its own byte[], for another thread to poll.
 */
public class ConcurrentByteArraysOutputStream extends OutputStream {

    private final static Logger LOG = LoggerFactory
            .getLogger(ConcurrentByteArraysOutputStream.class);

    private final BlockingQueue<byte[]>  _byteArrays = new LinkedBlockingQueue<byte[]>();

    /**
     * @return the next byte[] written, or null when none comes within timeout milliseconds
     */
    public byte[] poll(final long timeout) throws InterruptedException {
        return this._byteArrays.poll(timeout, TimeUnit.MILLISECONDS);
    }

    public int getByteArrayCount() {
        return this._byteArrays.size();
    }

    /**
     * Moves every queued array into the caller's list in arrival order and returns how many it
     * moved; writes made concurrently may land after the drain.
     */
    public int drainTo(final List<byte[]> byteArrays) {
        return this._byteArrays.drainTo(byteArrays);
    }

    @Override
    public void write(int b) throws IOException {
        // Even a single byte becomes its own one-element array, so write('a') then write('b')
        // leaves two queue entries, not one.
        this._byteArrays.offer(new byte[]{(byte)b});
        if (LOG.isTraceEnabled()) {
            LOG.trace("output, write byte: {}", b);
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // Copies only the slice, so the caller may reuse b afterwards; off 2 and len 3 on a
        // 10-byte array queue bytes 2 to 4. The trace line below prints the whole of b, not just
        // the slice.
        this._byteArrays.offer(Arrays.copyOfRange(b, off, off+len));
        if (LOG.isTraceEnabled()) {
            LOG.trace("output, write bytes : {} off {} len {}", 
                    Arrays.toString(b), off, len);
        }
    }

    @Override
    public void write(byte[] b) throws IOException {
        // Copied so that later changes to the caller's array don't alter what was queued.
        this._byteArrays.offer(Arrays.copyOf(b, b.length));
        if (LOG.isTraceEnabled()) {
            LOG.trace("output, write bytes : {} ", Arrays.toString(b));
        }
    }
}
