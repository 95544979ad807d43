/*
 * Parses request 2111 of the binary portal protocol, whose one field is a certificate's bytes.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Request 2111 of the binary portal protocol: certificate.
 */
public class SetEncryptionCertificateRequest extends PortalApiDesktopRequest {

    private byte[] certificate;

    public SetEncryptionCertificateRequest(int type, int version) {
        super(type, version);
    }

    @Override
    protected void readFields(MessageReader reader) throws ParseException {
        certificate = reader.readBytes();
    }

    /**
     * Returns the stored array itself, so changes by a caller show in the request.
     */
    public byte[] getCertificate() {
        return certificate;
    }
}
