package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A multipart body: its parts, each after the boundary (RFC 2046 5.1), after a preamble body.
 */
public class MultipartBody extends MultipartPart {

    private final String subtype;
    private String boundary;
    private byte[] body = new byte[0];

    /**
     * @param subtype e.g. "form-data".
     * @param topLevel whether the body is the whole message body (true) or a nested part.
     * @param depth the nesting depth, 0 for the message body.
     */
    public MultipartBody(MultipartPart parent, String subtype, String boundary, boolean topLevel, int depth) {
        super(parent, 0, null, 0, null);
        this.subtype = subtype;
        this.boundary = boundary;
    }

    /**
     * @return a boundary that no content is likely to hold.
     */
    public static String createBoundary() {
        // 18 random bytes become 24 Base64 characters, so the boundary is 35 characters long.
        return "----=_Part_" + Base64Url.encodeToString(new RandomBytes().nextBytes(18));
    }

    public void setBoundary(String boundary) {
        this.boundary = boundary;
    }

    /**
     * @param body the preamble before the first part.
     */
    public void setBody(byte[] body) {
        // Must not be null: encode writes it before the first boundary.
        this.body = body;
    }

    public String getContentType() {
        return "multipart/" + subtype + "; boundary=" + boundary;
    }

    public byte[] encode() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(body);
        for (MultipartPart part : parts) {
            // Each part follows a line of two dashes and the boundary.
            out.writeBytes(("--" + boundary + "\r\n").getBytes(StandardCharsets.US_ASCII));
            part.write(out);
            // This CRLF belongs to the next delimiter, so the part's content gains no trailing
            // newline.
            out.writeBytes("\r\n".getBytes(StandardCharsets.US_ASCII));
        }
        // The closing delimiter adds two dashes; with boundary "b" and one part "x" the output
        // after the preamble is "--b\r\n" + part + "\r\n--b--\r\n".
        out.writeBytes(("--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII));
        return out.toByteArray();
    }
}
