/*
 * Decodes request 1000, whose only field is a modulus fingerprint byte array. The getter returns
 * that same array.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Request 1000 of the binary portal protocol: modulusFingerprint.
 */
public class EncryptedShareRequest extends PortalMessage {

    private byte[] modulusFingerprint;

    public EncryptedShareRequest(int type, int version) {
        super(type, version);
    }

    @Override
    public void read(MessageReader reader) throws ParseException {
        modulusFingerprint = reader.readBytes();
    }

    public byte[] getModulusFingerprint() {
        return modulusFingerprint;
    }
}
