/*
 * Reads a payload framed by a 4-byte length from an underlying stream and reports progress as a
 * percentage. readHeader must run first; until it does, remainingBytes is 0 and every read reports
 * end of stream. Every read and skip passes through updateProgress, which counts bytes and calls
 * the listener's onIndex whenever the percentage changes. When the payload is fully consumed, the
 * listener gets 100 and is cleared, along with totalBytes, so the next payload needs a new
 * listener.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class ProgressInputStream extends InputStream {
    /**
     * Payload length from the header, bytes still unread in it, and a running total of bytes
     * counted across payloads.
     */
    public int totalBytes;
    public int remainingBytes;
    public int bytesRead;
    public InputStream source;
    public IntCallback listener;
    public int lastPercent;

    public ProgressInputStream(InputStream inputStream) {
        this.source = inputStream;
        this.bytesRead = 0;
        this.totalBytes = 0;
    }

    /**
     * Bytes ready in the underlying stream, unlike available(), which reports bytes left in the
     * payload.
     */
    public final int bytesAvailable() throws IOException {
        return this.source.available();
    }

    // reads the big-endian 32-bit length that precedes the payload
    public final void readHeader() throws IOException {
        // For example, the bytes 00 00 01 F4 give a length of 500.
        this.totalBytes = (this.source.read() & 0xFF) << 24 | (0xFF & this.source.read()) << 16
                | (this.source.read() & 0xFF) << 8 | 0xFF & this.source.read();
        this.remainingBytes = this.totalBytes;
    }

    public final boolean markSupported() {
        return false;
    }

    public final int available() {
        return this.remainingBytes;
    }

    public final void close() throws IOException {
        this.source.close();
    }

    public final int read() throws IOException {
        int n;
        // Past the payload is the end of the stream, not the next frame.
        if (this.remainingBytes <= 0) {
            return -1;
        }
        // A byte counts as 1; at the source's end it counts as 0 and -1 is passed on.
        this.updateProgress((n = this.source.read()) >= 0 ? 1 : 0);
        return n;
    }

    public final int read(byte[] array) throws IOException {
        return this.read(array, 0, array.length);
    }

    private int percentOf(final int n) {
        // With no listener this is 100; with an empty total it is 0. For example, 500 of 2000
        // bytes gives 25.
        return (this.listener == null) ? 100 : ((this.totalBytes == 0) ? 0 : (n * 100 / this.totalBytes));
    }

    private void updateProgress(int n) {
        // Only positive counts change the totals.
        if (n > 0) {
            this.bytesRead += n;
            this.remainingBytes -= n;
        }
        // Completion is detected exactly at 0 remaining bytes, and the reset means the final 100
        // is reported only once.
        if (this.remainingBytes == 0) {
            if (this.listener != null)
                this.listener.onIndex(100);
            this.totalBytes = 0;
            this.listener = null;
            return;
        }
        // The listener is called only when the whole-percent value changes, not on every byte.
        if (this.listener != null && (n = this.percentOf(this.totalBytes - this.remainingBytes)) != this.lastPercent) {
            this.listener.onIndex(n);
            this.lastPercent = n;
        }
    }

    public final int read(byte[] array, int offset, int length) throws IOException {
        int total = 0;
        // A request larger than the remaining payload is cut to what remains; with nothing left it
        // is the end of the stream.
        if (length > this.remainingBytes) {
            length = this.remainingBytes;
            if (length <= 0) {
                return -1;
            }
        }

        // Short reads from the source are joined until the clamped length is filled; a source that
        // ends early throws EOFException instead of returning a partial count. For example, with
        // 10 bytes remaining, a 100-byte request returns 10.
        while (total < length) {
            int count;
            if ((count = this.source.read(array, offset + total, length - total)) < 0) {
                throw new EOFException();
            }
            this.updateProgress(count);
            total += count;
        }

        return total;
    }

    public final long skip(long n) throws IOException {
        if (n <= 0L) {
            return 0L;
        }
        long skipped = 0L;
        // A skip never crosses the end of the payload, and the skipped bytes count toward progress
        // like read bytes.
        if (n > this.remainingBytes) {
            n = this.remainingBytes;
        }
        while (skipped < n) {
            long skip;
            // A source that skips nothing is read a byte at a time, which also finds its end.
            if ((skip = this.source.skip(n - skipped)) <= 0) {
                if (this.source.read() < 0) {
                    throw new EOFException();
                }
                skip = 1;
            }
            this.updateProgress((int) skip);
            skipped += skip;
        }
        return skipped;
    }
}
