/*
 * Wraps a stored DER OCSP response so that revocation can be looked up by certificate serial
 * number. The constructor parses the bytes, keeps only a basic response, and turns parse failures
 * into a ParseException. getRevocationTime then scans the single responses for a revoked entry
 * with that serial.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;

/**
 * A stored OCSP response (DER).
 */
public class OcspResponseBuilder implements OcspResponseSource {

    private final BasicOCSPResp response;

    /**
     * @throws ParseException when the bytes are no successful OCSP response.
     */
    public OcspResponseBuilder(byte[] der) throws ParseException, IOException {
        if (der == null) throw new ParseException("No OCSP response stored", 0);
        try {
            Object basic = new OCSPResp(der).getResponseObject();
            // A null or non-basic response object leaves nothing to search, so it is rejected
            // here.
            if (!(basic instanceof BasicOCSPResp)) throw new ParseException("The stored OCSP response has no answer", 0);
            response = (BasicOCSPResp) basic;
        } catch (RuntimeException | IOException | OCSPException e) {
            throw new ParseException("The stored data is no OCSP response: " + e.getMessage(), 0);
        }
    }

    @Override
    public Date getRevocationTime(String serialNumber) {
        for (SingleResp single : response.getResponses()) {
            // The hex serial is parsed for each entry, so "1A" matches serial 26. A matching entry
            // whose status is not revoked is skipped, and if no entry matches the method returns
            // null.
            if (single.getCertID().getSerialNumber().equals(new BigInteger(serialNumber, 16)) && single.getCertStatus() instanceof RevokedStatus) {
                return ((RevokedStatus) single.getCertStatus()).getRevocationTime();
            }
        }
        return null;
    }
}
