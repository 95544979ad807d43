/*
 * Decodes a message body in sequence: each read takes the next bytes from one shared stream, so
 * callers must read fields in exactly the order they were written. The compound reads are built on
 * readInt and readByte, and every read past the end surfaces as ParseException.
 */
package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the fields of a message body of the binary portal protocol: big-endian numbers, a boolean
 * as one byte, strings (UTF-8) and byte arrays after their length (-1 for null), lists after their
 * count.
 */
public class MessageReader {

    private final DataInputStream in;

    public MessageReader(byte[] body) {
        in = new DataInputStream(new ByteArrayInputStream(body));
    }

    public int readInt() throws ParseException {
        try {
            return in.readInt();
        } catch (IOException e) {
            throw new ParseException("The message ends too early", 0);
        }
    }

    public long readLong() throws ParseException {
        // Java evaluates the left operand first, so the first int becomes the high half; the mask
        // stops a negative low int from sign-extending over it, e.g. ints 1 and -1 give
        // 8589934591.
        return ((long) readInt() << 32) | (readInt() & 0xffffffffL);
    }

    public boolean readBoolean() throws ParseException {
        // Any nonzero byte counts as true, including negative ones.
        return readByte() != 0;
    }

    /**
     * @return the flag: a byte 1 true, 0 false, -1 null.
     */
    public Boolean readFlag() throws ParseException {
        int b = readByte();
        // readByte returns the signed value, so every byte from 0x80 to 0xFF gives null, not only
        // 0xFF.
        return b < 0 ? null : b != 0;
    }

    private int readByte() throws ParseException {
        try {
            return in.readByte();
        } catch (IOException e) {
            throw new ParseException("The message ends too early", 0);
        }
    }

    public byte[] readBytes() throws ParseException {
        int length = readInt();
        // Any negative length gives null, not only -1.
        if (length < 0) return null;
        try {
            // ByteArrayInputStream reports the unread count exactly; without this check,
            // readNBytes would silently return a short array at the end of input instead of
            // failing.
            if (length > in.available()) throw new IOException();
            return in.readNBytes(length);
        } catch (IOException e) {
            throw new ParseException("The message ends too early", 0);
        }
    }

    public String readString() throws ParseException {
        byte[] bytes = readBytes();
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    public List<String> readStringList() throws ParseException {
        int count = readInt();
        List<String> list = new ArrayList<>();
        for (int i = 0; i < count; i++) list.add(readString());
        return list;
    }

    public String[] readStrings() throws ParseException {
        return readStringList().toArray(new String[0]);
    }

    public long[] readLongs() throws ParseException {
        // Math.max keeps a negative count from throwing NegativeArraySizeException and yields an
        // empty array instead.
        long[] values = new long[Math.max(readInt(), 0)];
        for (int i = 0; i < values.length; i++) values[i] = readLong();
        return values;
    }

    /**
     * @return the files: each its name and content.
     */
    public UploadedFile[] readFiles() throws ParseException {
        UploadedFile[] files = new UploadedFile[Math.max(readInt(), 0)];
        // The arguments are evaluated left to right, so the name is read before the content.
        for (int i = 0; i < files.length; i++) files[i] = new UploadedFile(readString(), readBytes());
        return files;
    }
}
