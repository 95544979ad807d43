package welroren.secsignerext;

import java.util.Date;

/**
 * A file sent over HTTP: a download, an uploaded part or an HTTP client's response body, with
 * its content type, time of change, name and character set.
 */
public class HttpFile {

    private final String contentType;

    private final Date lastModified;

    private final byte[] content;

    private final String fileName;

    private final String encoding;

    private final String charset;

    /**
     * Any field may be null; HttpClient passes null for a missing time, name or charset.
     */
    public HttpFile(String contentType, Date lastModified, byte[] content, String fileName, String encoding, String charset) {
        this.contentType = contentType;
        this.lastModified = lastModified;
        // The array is kept as given, and getContent, getBody and getBytes all return this same
        // array, so a caller's change to it shows in all three.
        this.content = content;
        this.fileName = fileName;
        this.encoding = encoding;
        this.charset = charset;
    }

    public String getContentType() {
        return contentType;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public byte[] getContent() {
        return content;
    }

    /**
     * The same as {@link #getContent()}.
     */
    public byte[] getBody() {
        return content;
    }

    /**
     * The same as {@link #getContent()}.
     */
    public byte[] getBytes() {
        return content;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * @return the content encoding (e.g. gzip), or null.
     */
    public String getEncoding() {
        return encoding;
    }

    /**
     * @return the character set of a text content, or null.
     */
    public String getCharset() {
        return charset;
    }
}
