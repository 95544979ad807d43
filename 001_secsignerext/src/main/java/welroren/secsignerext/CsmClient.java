package welroren.secsignerext;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The client of the D-Trust CSM, the certificate service of an outside CA. Its use is a licensed
 * option that this server lacks, so it asks the CSM for nothing.
 */
public class CsmClient {

    private final String url;

    public CsmClient(String url, SignUnit signUnit) {
        this.url = url;
    }

    /**
     * @return the value encoded for a request field.
     */
    public static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    public byte[] requestCertificate(int keyLength, String keyName, String policyId, CertRequest request, String email,
            String reserved, String secret, String pin) throws JobException, CertCreationException, IOException {
        throw new IOException("Cannot request a certificate at the D-Trust CSM " + url
                + ": the licence lacks the option to use it.");
    }
}
