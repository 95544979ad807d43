package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import welroren.dave.bo.CertOcspResp;
import welroren.secsignerext.*;

/**
 * Finds the revocation dates of certificates in the CRLs stored with the certificate+OCSP data
 * sets of their issuers.
 */
public class CrlDateLookup {

    /**
     * @return when a CRL of the certificate's issuer lists it as revoked, or null when none does.
     * @throws ProcessingException when no CRL of the issuer is stored or one cannot be read.
     */
    public Date findRevocationDate(CertOcspResp certificate, Connection con) throws ProcessingException {
        // A pattern with only the issuer id set selects every stored data set of that issuer.
        CertOcspResp pattern = new CertOcspResp();
        pattern.setOcspCertIDIssuerId(certificate.getOcspCertIDIssuerId());
        try {
            List<CertOcspResp> sameIssuer = new BusinessLogic<>(CertOcspResp.class).findByPattern(pattern, con);
            boolean crlFound = false;
            for (CertOcspResp candidate : sameIssuer) {
                // Only data sets holding a CRL are searched; the others are skipped.
                if (!candidate.isCrlResponse()) continue;
                crlFound = true;
                // The first CRL that lists the serial number decides, and later CRLs are not read.
                Date revoked = new CrlResponseBuilder(candidate.getRevocationData()).getRevocationTime(certificate.getCertSerialNumber());
                if (revoked != null) return revoked;
            }
            // Having no CRL at all is an error. If CRLs exist but none lists the serial, the
            // method returns null.
            if (!crlFound) throw new ProcessingException("No CRL is stored for the issuer " + certificate.getOcspCertIDIssuerId());
            return null;
        } catch (SQLException | java.text.ParseException | java.io.IOException e) {
            throw new ProcessingException("Cannot read the CRLs of the issuer " + certificate.getOcspCertIDIssuerId() + ": " + e.getMessage(), e);
        }
    }
}
