package welroren.secsignerext;

import java.math.BigInteger;

import org.bouncycastle.cert.X509AttributeCertificateHolder;

/**
 * An X.509 attribute certificate, which grants attributes to the holder of a signing certificate.
 */
public class AttributeCertificate {

    private final X509AttributeCertificateHolder holder;

    /**
     * @param encoded the DER encoding.
     * @throws Exception when the bytes are no attribute certificate.
     */
    public AttributeCertificate(byte[] encoded) throws Exception {
        // Parsing happens here, so bytes that are no attribute certificate fail at construction.
        holder = new X509AttributeCertificateHolder(encoded);
    }

    /**
     * @return the serial number of the holder's certificate.
     */
    public BigInteger getHolderSerialNumber() {
        // Null when the holder does not name its certificate by issuer and serial number.
        return holder.getHolder().getSerialNumber();
    }

    public BigInteger getSerialNumber() {
        return holder.getSerialNumber();
    }
}
