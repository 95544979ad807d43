package welroren.secsignerext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

/**
 * The client of the D-Trust CSM, the certificate service of an outside CA (stand-in
 * {@code stubs.csm.CsmStandIn}). It posts a certificate request as form fields, signed with the
 * server's sign unit (headers {@code X-Client-Certificate}: its certificate, {@code X-Signature}:
 * its signature of the SHA-256 of the body, both Base64), and receives the certificate (DER) of
 * the key that the CSM makes.
 */
public class CsmClient {

    private final String url;

    private final SignUnit signUnit;

    public CsmClient(String url, SignUnit signUnit) {
        this.url = url;
        this.signUnit = signUnit;
    }

    /**
     * @return the value encoded for a request field, null for none.
     */
    public static String encode(String value) {
        return value == null ? null : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    public byte[] requestCertificate(int keyLength, String keyName, String policyId, CertRequest request, String email,
            String reserved, String secret, String pin) throws JobException, CertCreationException, IOException {
        // The signature below covers exactly these bytes, so the body must not change after
        // signing; the same array is written at the end.
        byte[] body = request.toForm("keyLength", String.valueOf(keyLength), "keyName", encode(keyName),
                "policyId", encode(policyId), "secret", encode(secret), "pin", encode(pin)).getBytes(StandardCharsets.UTF_8);
        // URI.create throws IllegalArgumentException for a malformed url; openConnection does not
        // connect yet.
        HttpURLConnection http = (HttpURLConnection) URI.create(url).toURL().openConnection();
        try {
            // The certificate travels with the request so the receiver can check X-Signature
            // against it.
            http.setRequestProperty("X-Client-Certificate", Base64.getEncoder().encodeToString(signUnit.getSigningCert().getEncoded()));
            http.setRequestProperty("X-Signature", Base64.getEncoder().encodeToString(
                    signUnit.sign(MessageDigest.getInstance("SHA-256").digest(body))));
        } catch (GeneralSecurityException e) {
            // This also covers a missing SHA-256 provider, so every signing problem reaches
            // callers as CertCreationException.
            throw new CertCreationException("Cannot sign the request to the D-Trust CSM: " + e.getMessage(), e);
        }
        http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Must be set before getOutputStream, or the connection refuses to open a request body.
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(body);
        }
        // getResponseCode sends the request; any status but 200, even another 2xx, is refused.
        if (http.getResponseCode() != 200) {
            throw new CertCreationException("The D-Trust CSM " + url + " refused the certificate request: " + http.getResponseCode()
                    + " " + new String(http.getErrorStream().readAllBytes(), StandardCharsets.UTF_8), null);
        }
        // The raw body is returned unparsed, as the DER certificate.
        try (InputStream in = http.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
