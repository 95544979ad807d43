package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A part of a multipart/form-data body (RFC 7578): a form field or a file.
 */
public class MultipartPart {

    /**
     * The kind of a part that is a file.
     */
    public static final int FILE = 4;

    protected MultipartPart parent;
    protected final List<MultipartPart> parts = new ArrayList<>();
    private final int kind;
    private final byte[] data;
    private final boolean text;
    private final String name;
    private String fileName;
    private String fieldName;

    /**
     * @param kind {@link #FILE}, else a form field.
     * @param text 1: the data is UTF-8 text, 0: binary.
     * @param name the part's name, which the field name replaces when it is set.
     */
    public MultipartPart(MultipartPart parent, int kind, byte[] data, int text, String name) {
        this.parent = parent;
        this.kind = kind;
        this.data = data;
        // Only exactly 1 marks text; 0, 2 or any other value means binary.
        this.text = text == 1;
        this.name = name;
    }

    public void setParent(MultipartPart parent) {
        this.parent = parent;
    }

    public void addPart(MultipartPart part) {
        parts.add(part);
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    /**
     * Writes the part's headers and data.
     */
    protected void write(ByteArrayOutputStream out) {
        // The field name, when set, replaces the name. A filename is added only for file parts
        // that have one. The blank line that ends the headers comes right before the data.
        String header = "Content-Disposition: form-data; name=\"" + (fieldName != null ? fieldName : name) + "\""
                + (kind == FILE && fileName != null ? "; filename=\"" + fileName + "\"" : "") + "\r\n"
                + "Content-Type: " + (text ? "text/plain; charset=UTF-8" : "application/octet-stream") + "\r\n\r\n";
        out.writeBytes(header.getBytes(StandardCharsets.UTF_8));
        // The data follows the headers unchanged. No boundary line or trailing CRLF is written
        // here.
        out.writeBytes(data);
    }
}
