package welroren.secsignerext;

/**
 * Receives the data that {@link StreamDigest} reads.
 */
public interface DigestTarget {

    /**
     * Only bytes offset to offset + length - 1 of data are meant.
     */
    void update(byte[] data, int offset, int length);
}
