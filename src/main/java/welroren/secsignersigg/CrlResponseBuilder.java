/*
 * Parses stored DER bytes once into a BouncyCastle CRL holder. It then answers, for a serial
 * number given in hex, when this CRL revoked that certificate.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;

import org.bouncycastle.cert.X509CRLEntryHolder;
import org.bouncycastle.cert.X509CRLHolder;

/**
 * A stored CRL (DER).
 */
public class CrlResponseBuilder implements OcspResponseSource {

    private final X509CRLHolder crl;

    /**
     * @throws ParseException when the bytes are no CRL.
     */
    public CrlResponseBuilder(byte[] der) throws ParseException, IOException {
        // A missing array is reported with the same exception type as malformed bytes.
        if (der == null) throw new ParseException("No CRL stored", 0);
        try {
            crl = new X509CRLHolder(der);
        } catch (RuntimeException | IOException e) {
            throw new ParseException("The stored data is no CRL: " + e.getMessage(), 0);
        }
    }

    @Override
    public Date getRevocationTime(String serialNumber) {
        // The serial is read in base 16, so "1A" looks up 26. An unlisted serial yields null.
        X509CRLEntryHolder entry = crl.getRevokedCertificate(new BigInteger(serialNumber, 16));
        return entry == null ? null : entry.getRevocationDate();
    }
}
