package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import welroren.dave.bo.CertOcspResp;

/**
 * The certificate+OCSP data sets, for administrators: GET without a parameter answers the keys
 * ({@code <issuer id>-<serial number>}) of the data sets that match the search values (see
 * {@link CertOcspSearchHelper}); GET {@code <key>} the revocation time that the data set's stored
 * OCSP response or CRL gives.
 */
public class CertOcspRespPage extends CertOcspSearchHelper {

    @Override
    protected Set<Integer> getParamSet() {
        return paramSet;
    }

    @Override
    protected void doGet(MailSender mailSender, Connection conn) throws SQLException, ProcessingException, BadRequestException {
        // The session is checked before any parameter is read.
        checkSession(mailSender, conn);
        if (!hasParams()) {
            // Without a key the answer is the list of matching keys.
            results.put("keys", Arrays.asList(findMatchingKeys(getRequestParams(), conn)));
            return;
        }
        // Only one key per request is accepted.
        if (getParamCount() != 1) throw unsupportedParams();
        // A malformed key makes fromRestKey throw a ProcessingException, not a 400.
        List<CertOcspResp> found = new CertOcspQuery(mailSender, getServiceContext()).query(fromRestKey(getParam(0)), conn);
        // Both no row and several rows for the key answer 404.
        if (found.size() != 1) throw new BadRequestException("No data set " + getParam(0), 404);
        try {
            // A data set without stored revocation data answers a null revocation time; unlike
            // findRevocation, no CRL is consulted here.
            results.put("revocationTime", found.get(0).getRevocationData() == null ? null : createResponseSource(found.get(0)).getRevocationTime(found.get(0).getCertSerialNumber()));
        } catch (java.text.ParseException | java.io.IOException e) {
            throw new BadRequestException("The revocation data of " + getParam(0) + " cannot be read: " + e.getMessage(), 500, e);
        }
        results.put("key", getParam(0));
    }

    @Override
    protected void doPost(MailSender mailSender, Connection conn) throws BadRequestException {
        // The page is read-only: POST and DELETE are refused.
        throw methodNotSupported();
    }

    @Override
    protected void doDelete(MailSender mailSender, Connection conn) throws BadRequestException {
        throw methodNotSupported();
    }
}
