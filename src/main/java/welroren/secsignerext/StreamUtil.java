package welroren.secsignerext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers.
 */
public final class StreamUtil {

    private StreamUtil() {
    }

    /**
     * Reads the stream to its end and closes it.
     */
    public static byte[] readAll(InputStream in) throws IOException {
        // try-with-resources closes the stream even when reading fails.
        try (in) {
            return in.readAllBytes();
        }
    }

    /**
     * Copies length bytes (all for a negative length) from the input to the output.
     *
     * @throws IOException when the input ends before.
     */
    public static void copy(InputStream in, OutputStream out, long length) throws IOException {
        byte[] buffer = new byte[8192];
        // A negative length means read to the end, so the end of the stream is no error then.
        long left = length < 0 ? Long.MAX_VALUE : length;
        while (left > 0) {
            // Never reads past length; e.g. a length of 10000 reads 8192 and then 1808 bytes.
            int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
            if (n < 0) {
                if (length < 0) return;
                throw new IOException("The stream ended " + left + " bytes early");
            }
            out.write(buffer, 0, n);
            left -= n;
        }
    }
}
