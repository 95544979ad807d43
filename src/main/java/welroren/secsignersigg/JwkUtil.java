package welroren.secsignersigg;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * JSON Web Keys (RFC 7517).
 */
public class JwkUtil {

    /**
     * @param withX509 whether to add the certificate chain (this server has none).
     * @return the JWK of the RSA public key for RS256.
     */
    public static Map<String, Object> toJwk(PublicKey key, String use, String keyId, boolean withX509) {
        // Only RSA keys: any other key type throws a ClassCastException here.
        RSAPublicKey rsa = (RSAPublicKey) key;
        Map<String, Object> jwk = new LinkedHashMap<>();
        jwk.put("kty", "RSA");
        jwk.put("use", use);
        jwk.put("kid", keyId);
        jwk.put("alg", "RS256");
        jwk.put("n", unsigned(rsa.getModulus()));
        jwk.put("e", unsigned(rsa.getPublicExponent()));
        return jwk;
    }

    private static String unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        // BigInteger adds a leading zero byte when the top bit is set, and a JWK wants the bare
        // unsigned value; e.g. a 2048-bit modulus gives 257 bytes, and 256 once the zero is
        // dropped.
        int start = bytes.length > 1 && bytes[0] == 0 ? 1 : 0;
        return Base64Util.encodeUrlSafe(java.util.Arrays.copyOfRange(bytes, start, bytes.length));
    }
}
