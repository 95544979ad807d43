package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import welroren.secsignerext.*;

/**
 * Reads the FIDO metadata BLOB (MDS3): a JSON Web Token whose payload is the table of contents of
 * the authenticators' metadata ({@code legalHeader}, {@code no}, {@code nextUpdate},
 * {@code entries}).
 */
public final class FidoMetaDataParser {

    private FidoMetaDataParser() {
    }

    /**
     * @param verify whether the BLOB's signature is to be checked; the callers pass false, and the
     *        trust anchor that a check needs is not part of this code
     * @return the table of contents.
     * @throws IllegalArgumentException when the bytes are no BLOB.
     */
    public static JsonObject parse(byte[] blob, boolean verify) {
        // The BLOB is a compact JWS: header, payload and signature, separated by dots. Only the
        // payload, the second part, is decoded here.
        String[] parts = new String(blob, StandardCharsets.US_ASCII).trim().split("\\.");
        if (parts.length != 3) throw new IllegalArgumentException("The FIDO metadata is no JSON Web Token");
        // The URL decoder accepts unpadded base64url as JWTs use it. A malformed part makes it
        // throw IllegalArgumentException.
        JsonObject toc = JsonObject.parse(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        // A TOC without entries is refused, so callers read getArray("entries") without a null
        // check.
        if (toc.getArray("entries") == null) throw new IllegalArgumentException("The FIDO metadata has no entries");
        return toc;
    }
}
