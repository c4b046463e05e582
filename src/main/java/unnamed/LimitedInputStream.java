/*
 * Wraps a stream so that at most a fixed number of bytes can be read or skipped through it,
 * reporting end of stream once the limit is reached while the underlying stream stays open. The
 * running count of consumed bytes is exposed through getPosition.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

final class LimitedInputStream extends InputStream {
    private final InputStream inputStream;
    private int bytesRead;
    private final int maxBytes;

    public LimitedInputStream(InputStream stream, long max) {
        this.inputStream = stream;
        this.maxBytes = (int) max;
    }

    public final int read() throws IOException {
        if (this.bytesRead >= this.maxBytes) {
            return -1;
        } else {
            int result = this.inputStream.read();
            ++this.bytesRead;
            return result;
        }
    }

    public final int read(byte[] buffer, int offset, int length) throws IOException {
        if (this.bytesRead >= this.maxBytes) {
            return -1;
        } else {
            if (this.bytesRead + length >= this.maxBytes) {
                // Clamp the request so it cannot pass the limit: limit 10 with 8 already read and
                // 5 requested asks for 2.
                length = this.maxBytes - this.bytesRead;
            }

            int result = this.inputStream.read(buffer, offset, length);
            if (result > 0) {
                this.bytesRead += result;
            }
            return result;
        }
    }

    public final long skip(long bytesToSkip) throws IOException {
        if (bytesToSkip + this.bytesRead > this.maxBytes) {
            bytesToSkip = this.maxBytes - this.bytesRead;
        }

        long skipped = this.inputStream.skip(bytesToSkip);
        // Skipped bytes count toward the limit like read ones.
        this.bytesRead += skipped;
        return skipped;
    }

    public final int getPosition() {
        return this.bytesRead;
    }
}
