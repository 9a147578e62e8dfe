/*
 * Stream helpers. countBytes reads a stream to its end in 8192-byte buffers and returns the byte
 * total. A private output stream discards everything written to it after checking the arguments.
 */
package streams;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class StreamUtils {
    private  static final OutputStream nullOutputStream = new OutputStream() {
        @Override
        public void write(int b) {
        }
        @Override
        public void write(byte bytes[]) {
            Preconditions.checkNotNull(bytes);
        }
        @Override
        public void write(byte b[], int off, int len) {
            Preconditions.checkNotNull(b);
            // Throws IndexOutOfBoundsException when the range from off to off+len falls outside
            // the array, as the OutputStream contract requires.
            Preconditions.checkPositionIndexes(off, off + len, b.length);
        }

        @Override
        public String toString() {
            return "ByteStreams.nullOutputStream()";
        }

        };
        static byte[] newBuffer() {
            return new byte[8192];
        }

    /**
     * It neither closes the stream nor resets it, and read errors propagate. For example, a
     * 20000-byte stream is counted over reads such as 8192, 8192 and 3616 before read returns -1,
     * and an empty stream returns 0.
     */
    public static long countBytes(InputStream stream) throws IOException {
        long count;
        byte btytes[] = newBuffer();
        for (count = 0; true;) {
            long n = stream.read(btytes);
            if (n == -1) {
                return count;
            }
            count += n;
        }
    }

}
