/*
 * Collects bytes written to an ExceptionOutputStream into one text buffer capped at SIZE
 * characters. Each write copies the bytes into a Data chunk and queues it. The engine thread takes
 * chunks in order, turns each into a String and appends it, dropping the oldest characters when
 * the cap would be passed. getExceptions and flush read the buffer under the same lock.
 */
package org.cyvotix.android.cyvotix.logging;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;

import org.cyvotix.android.cyvotix.engine.BaseEngine;

public final class ExceptionEngine extends BaseEngine {

    private static final int SIZE = 10000000;
    private static final Object[] sLock = new Object[0];
    /**
     * At most 50 chunks wait; write uses offer, so a chunk arriving while the queue is full is
     * dropped.
     */
    private final ArrayBlockingQueue<Data> mQueue = new ArrayBlockingQueue<>(50);
    private final StringBuilder mStringBuilder = new StringBuilder(SIZE);

    @Override
    public void task() throws Exception {
        while (true) {
            try {
                loop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Thread.sleep(1000);
        }
    }

    public void loop() throws Exception {
        while (true) {
            Data data = mQueue.take();
            if (data.mBuffer == null) {
                continue;
            } else {
                synchronized (sLock) {
                    // With 9,999,995 characters held and a 10-byte chunk, the total of 10,000,005
                    // is over by 5, so 5 characters are deleted from the front.
                    if (mStringBuilder.length() + data.mLen > SIZE) {
                        mStringBuilder.delete(0, (mStringBuilder.length() + data.mLen - SIZE) % SIZE);
                    }
                    // The bytes are decoded with the platform default charset.
                    mStringBuilder.append(new String(data.mBuffer, data.mOffset, data.mLen));
                }
            }
        }
    }

    public void flush() {
        L.log("flushing exception buffers");
        synchronized (sLock) {
            L.log("error buffer: %s", mStringBuilder.toString());
        }
    }

    public String getExceptions() {
        synchronized (sLock) {
            return mStringBuilder.toString();
        }
    }

    public void write(Data data) {
        mQueue.offer(data);
    }

    private static class Data {
        private final byte[] mBuffer;
        private final int mOffset;
        private final int mLen;

        private Data(byte[] buffer, int offset, int len) {
            mBuffer = buffer;
            mOffset = offset;
            mLen = len;
        }
    }

    public static class ExceptionOutputStream extends OutputStream {
        private final ExceptionEngine mExceptionEngine;

        public ExceptionOutputStream(ExceptionEngine engine) {
            mExceptionEngine = engine;
        }

        @Override
        public void write(int b) throws IOException {
            // Each single byte becomes its own chunk and its own String.
            Data data = new Data(new byte[]{(byte) b}, 0, 1);
            mExceptionEngine.write(data);
        }

        @Override
        public void write(byte[] b) throws IOException {
            // copied, as the caller may reuse its buffer before the engine reads the chunk
            Data data = new Data(b.clone(), 0, b.length);
            mExceptionEngine.write(data);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // Only the slice from off to off+len is copied, so every chunk starts at offset 0.
            Data data = new Data(Arrays.copyOfRange(b, off, off + len), 0, len);
            mExceptionEngine.write(data);
        }
    }
}
