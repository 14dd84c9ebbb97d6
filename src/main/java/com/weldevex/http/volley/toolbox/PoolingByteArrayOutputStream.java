package com.weldevex.http.volley.toolbox;

import com.android.volley.toolbox.ByteArrayPool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A variation of {@link java.io.ByteArrayOutputStream} that uses a pool of byte[] buffers instead
 * of always allocating them fresh, saving on heap churn.
 */
public class PoolingByteArrayOutputStream extends ByteArrayOutputStream {
    /**
     * If the initial buffer is smaller than this then it will be resized to this size.
     */
    public static final int DEFAULT_SIZE = 256;

    /**
     * The buffer pool to use.
     */
    public final ByteArrayPool mPool;

    /**
     * Constructs a new {@code PoolingByteArrayOutputStream} with a default size. If more bytes
     * are written to this instance, temp buff will be taken from the pool, rather than creating
     * a new buffer, if a buffer of sufficient size is available.
     * <p>
     * To construct a non pooling instance, use {@code new ByteArrayOutputStream()} or
     * {@code new ByteArrayOutputStream(int size)}.
     */
    public PoolingByteArrayOutputStream(ByteArrayPool pool) {
        this(pool, DEFAULT_SIZE);
    }

    /**
     * Constructs a new {@code ByteArrayOutputStream} with a default size of {@code size} bytes.
     * If more than {@code size} bytes are written to this instance, a temp buffer
     * will be taken from the pool, rather than creating a new buffer,
     * if a buffer of sufficient size is available.
     *
     * @param size the initial size of this {@code ByteArrayOutputStream}
     */
    public PoolingByteArrayOutputStream(ByteArrayPool pool, int size) {
        mPool = pool;
        // Requests at least DEFAULT_SIZE from the pool, so a size of 10 still asks for a 256-byte
        // buffer.
        buf = mPool.getBuf(Math.max(size, DEFAULT_SIZE));
    }

    /**
     * @see java.io.ByteArrayOutputStream#close()
     */
    @Override
    public void close() throws IOException {
        mPool.returnBuf(buf);
        // The buffer now belongs to the pool again, so this stream must not keep a reference to
        // it.
        buf = null;
        super.close();
    }

    @Override
    public void finalize() {
        mPool.returnBuf(buf);
    }

    /**
     * Ensures that we have a large enough internal buffer for the given number of additional
     * bytes.
     */
    private void expand(int i) {
        /* Can the buffer handle @i more bytes, if not expand it */
        if (count + i <= buf.length) {
            return;
        }
        byte[] newbuf = mPool.getBuf((count + i) * 2);
        // Only the first count bytes hold data, so only those are copied.
        System.arraycopy(buf, 0, newbuf, 0, count);
        mPool.returnBuf(buf);
        buf = newbuf;
    }

    @Override
    public synchronized void write(byte[] buffer, int offset, int len) {
        // Growing here first means the base class never needs to allocate its own larger buffer.
        expand(len);
        super.write(buffer, offset, len);
    }

    @Override
    public synchronized void write(int oneByte) {
        expand(1);
        super.write(oneByte);
    }
}
