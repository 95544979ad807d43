package welroren.secsignerext;

import java.math.BigInteger;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

/**
 * An X.509 certificate of a card or key.
 */
public class Certificate {

    private final X509Certificate cert;

    public Certificate(X509Certificate cert) {
        this.cert = cert;
    }

    /**
     * BigInteger, because X.509 serial numbers may be up to 20 octets long and can exceed the
     * range of long.
     */
    public BigInteger getSerialNumber() {
        return cert.getSerialNumber();
    }

    /**
     * @return the DER encoding.
     */
    public byte[] getEncoded() throws CertificateEncodingException {
        // Throws CertificateEncodingException when the wrapped certificate cannot be encoded.
        return cert.getEncoded();
    }
}
