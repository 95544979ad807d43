package welroren.secsignerext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads a stream to its end and hands its data to digest targets.
 */
public final class StreamDigest {

    private StreamDigest() {
    }

    /**
     * @param copy where the data is also written, or null.
     */
    public static void digest(InputStream in, OutputStream copy, DigestTarget[] targets) throws IOException {
        byte[] buffer = new byte[8192];
        // Reading stops when read reports the end; the stream is left open.
        for (int n; (n = in.read(buffer)) > 0; ) {
            if (copy != null) copy.write(buffer, 0, n);
            // Every target receives the same bytes in the same order.
            for (DigestTarget target : targets) target.update(buffer, 0, n);
        }
    }
}
