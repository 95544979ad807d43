package welroren.secsignersigg;

/**
 * A hash value of a document or of its signature.
 */
public class HashValue {

    private final byte[] bytes;

    public HashValue(byte[] bytes) {
        // The array is kept as given, not copied, so later changes to it show here.
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
