package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * The content of an uploaded file as the portal service reads it.
 */
public class FileContent {

    private final byte[] content;

    public FileContent(byte[] content) {
        this.content = content;
    }

    /**
     * Each call returns a new stream that starts at the first byte.
     */
    public InputStream getInputStream() {
        return new ByteArrayInputStream(content);
    }

    public long getLength() {
        return content.length;
    }
}
