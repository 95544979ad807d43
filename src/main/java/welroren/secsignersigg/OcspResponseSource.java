package welroren.secsignersigg;

import java.util.Date;

/**
 * The revocation data stored for a certificate: an OCSP response or a CRL.
 */
public interface OcspResponseSource {

    /**
     * @param serialNumber the certificate's serial number (hexadecimal)
     * @return when the data says that the certificate was revoked, or null when it does not.
     */
    Date getRevocationTime(String serialNumber);
}
