package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;

import welroren.mobile.bo.FidoSettings;

import welroren.secsignerext.*;

/**
 * The FIDO metadata that the server has stored (its FIDO settings' BLOB), parsed once per stored
 * BLOB.
 */
public final class FidoMetaDataDao {

    /**
     * Holds the last parsed BLOB together with its TOC. Both are read and written only inside the
     * synchronized methods.
     */
    private static byte[] cachedBlob;

    private static JsonObject cachedToc;

    private FidoMetaDataDao() {
    }

    /**
     * @return the table of contents of the stored metadata, or null when none is stored.
     */
    public static synchronized JsonObject loadToc(Connection con) throws SQLException {
        // load never returns null, so a server without settings reaches the null check on the BLOB
        // instead.
        FidoSettings settings = new FidoSettingsDao(MailSender.getInstance(), null).load(MailSender.getInstance().getServerId(con), con);
        byte[] blob = settings.getMetaDataToc();
        // With no stored BLOB, the method returns null and leaves the cache untouched.
        if (blob == null) return null;
        // The bytes are compared by content, so only a changed BLOB is parsed again. cachedBlob is
        // set after parse, so a BLOB that fails to parse keeps the old cache and is retried on the
        // next call.
        if (!Arrays.equals(blob, cachedBlob)) {
            cachedToc = FidoMetaDataParser.parse(blob, false);
            cachedBlob = blob;
        }
        return cachedToc;
    }

    /**
     * Parses the stored metadata anew.
     */
    public static synchronized void refreshCache(Connection con) throws SQLException {
        // Clearing cachedBlob makes the comparison in loadToc fail, so the stored BLOB is parsed
        // again even when it is unchanged.
        cachedBlob = null;
        cachedToc = null;
        loadToc(con);
    }

    /**
     * The flag of the lookups (the callers pass false) changes nothing here.
     *
     * @return the entry of the authenticator model, or null.
     */
    public static JsonObject findByAaguid(String aaguid, boolean flag, Connection con) throws SQLException {
        return find("aaguid", aaguid, con);
    }

    public static JsonObject findByAaid(String aaid, boolean flag, Connection con) throws SQLException {
        return find("aaid", aaid, con);
    }

    /**
     * @return the entry that lists the key identifier of an attestation certificate, or null.
     */
    public static JsonObject findByAttestationKeyId(String keyId, boolean flag, Connection con) throws SQLException {
        return find("attestationCertificateKeyIdentifiers", keyId, con);
    }

    private static JsonObject find(String member, String value, Connection con) throws SQLException {
        JsonObject toc = loadToc(con);
        // Every lookup goes through loadToc, so callers share the one cached TOC object.
        if (toc == null) return null;
        JsonArray entries = toc.getArray("entries");
        for (int i = 0; i < entries.size(); i++) {
            JsonObject entry = entries.get(i);
            JsonArray keyIds = entry.getArray(member);
            // A member that holds an array matches when any element equals the value, ignoring
            // case; otherwise the member's string is compared. The value must not be null.
            boolean match = keyIds == null ? value.equalsIgnoreCase(entry.getString(member))
                    : keyIds.toList().stream().anyMatch(keyId -> value.equalsIgnoreCase(String.valueOf(keyId)));
            // The first matching entry in TOC order wins.
            if (match) return entry;
        }
        return null;
    }
}
