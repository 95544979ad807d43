/*
 * Decodes request 1002 by overriding read itself. It holds two byte arrays, and the getters return
 * those same arrays.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Request 1002 of the binary portal protocol: modulusFingerprint, decryptedShare.
 */
public class DecryptedShareRequest extends PortalMessage {

    private byte[] modulusFingerprint;

    private byte[] decryptedShare;

    public DecryptedShareRequest(int type, int version) {
        super(type, version);
    }

    @Override
    public void read(MessageReader reader) throws ParseException {
        // The fingerprint comes before the share. Both are byte arrays, so swapping the reads
        // would silently exchange them.
        modulusFingerprint = reader.readBytes();
        decryptedShare = reader.readBytes();
    }

    public byte[] getModulusFingerprint() {
        return modulusFingerprint;
    }

    public byte[] getDecryptedShare() {
        return decryptedShare;
    }
}
