/*
 * Wraps one entry of FIDO metadata JSON and exposes its values as text. The constructor resolves
 * three nested levels once: the statement inside the entry, authenticatorGetInfo inside the
 * statement, and options inside that. Each getter reads one key through text, which turns a
 * missing level into an empty string, so no getter returns null. The three identifier getters
 * check the entry first and fall back to the statement.
 */
package welroren.secsignersigg;

import welroren.secsignerext.*;

/**
 * One authenticator model of the FIDO metadata: its identifiers, metadata statement, the
 * statement's CTAP {@code authenticatorGetInfo} and its options, each as text (empty when the entry
 * does not have it).
 */
public class MetaDataEntry {

    /**
     * The entry must be non-null, because the constructor and the identifier getters dereference
     * it directly.
     */
    private final JsonObject entry;

    private final JsonObject statement;

    private final JsonObject getInfo;

    private final JsonObject options;

    /**
     * A null statement makes getInfo null, and a null getInfo makes options null, so a sparse
     * entry does not throw here and its getters give empty text.
     */
    MetaDataEntry(JsonObject entry) {
        this.entry = entry;
        this.statement = entry.getObject("metadataStatement");
        this.getInfo = statement == null ? null : statement.getObject("authenticatorGetInfo");
        this.options = getInfo == null ? null : getInfo.getObject("options");
    }

    /**
     * A null object and a null value both give an empty string, so callers cannot tell a missing
     * level from a missing value.
     */
    private static String text(JsonObject object, String name) {
        String value = object == null ? null : object.getString(name);
        return value == null ? "" : value;
    }

    public String getAaid() {
        // This prefers the entry's own key; if the entry lacks it, the key is read from the
        // statement, which may itself be null and then yields an empty string.
        return text(entry.has("aaid") ? entry : statement, "aaid");
    }

    public String getAaguid() {
        return text(entry.has("aaguid") ? entry : statement, "aaguid");
    }

    public String getAttestationCertificateKeyIdentifiers() {
        return text(entry.has("attestationCertificateKeyIdentifiers") ? entry : statement, "attestationCertificateKeyIdentifiers");
    }

    public String getDescription() {
        // This getter and those below it up to getAuthenticatorGetInfo read only the statement,
        // and give an empty string when the entry has none.
        return text(statement, "description");
    }

    public String getAuthenticatorVersion() {
        return text(statement, "authenticatorVersion");
    }

    public String getProtocolFamily() {
        return text(statement, "protocolFamily");
    }

    public String getAuthenticationAlgorithms() {
        return text(statement, "authenticationAlgorithms");
    }

    public String getPublicKeyAlgAndEncodings() {
        return text(statement, "publicKeyAlgAndEncodings");
    }

    public String getAttestationTypes() {
        return text(statement, "attestationTypes");
    }

    public String getKeyProtection() {
        return text(statement, "keyProtection");
    }

    public String getMatcherProtection() {
        return text(statement, "matcherProtection");
    }

    public String getCryptoStrength() {
        return text(statement, "cryptoStrength");
    }

    public String getAttachmentHint() {
        return text(statement, "attachmentHint");
    }

    public String getIcon() {
        return text(statement, "icon");
    }

    public String getUserVerificationDetails() {
        return text(statement, "userVerificationDetails");
    }

    public Boolean isKeyRestricted() {
        // Boolean.valueOf yields true only for "true" in any letter case; empty text, as when the
        // key is missing, gives false and never null.
        return Boolean.valueOf(text(statement, "isKeyRestricted"));
    }

    public Boolean isFreshUserVerificationRequired() {
        return Boolean.valueOf(text(statement, "isFreshUserVerificationRequired"));
    }

    /**
     * @return the text that the authenticator shows for a transaction.
     */
    public String getTc() {
        return text(statement, "tcDisplay");
    }

    public String getAuthenticatorGetInfo() {
        // This reads through getString the same key that the constructor resolved as an object
        // into getInfo.
        return text(statement, "authenticatorGetInfo");
    }

    public String getTransports() {
        // The getters from here to getRemainingDiscoverableCredentials read from getInfo, and give
        // an empty string when the statement has no such object.
        return text(getInfo, "transports");
    }

    public String getExtensions() {
        return text(getInfo, "extensions");
    }

    public String getFirmwareVersion() {
        return text(getInfo, "firmwareVersion");
    }

    public String getVersions() {
        return text(getInfo, "versions");
    }

    public String getMinPINLength() {
        return text(getInfo, "minPINLength");
    }

    public String getPinUvAuthProtocols() {
        return text(getInfo, "pinUvAuthProtocols");
    }

    public String getCertifications() {
        return text(getInfo, "certifications");
    }

    public String getRemainingDiscoverableCredentials() {
        return text(getInfo, "remainingDiscoverableCredentials");
    }

    public String getRk() {
        // The getters from here on read from options, two levels below the statement, and give an
        // empty string if any of those levels is missing.
        return text(options, "rk");
    }

    public String getPlat() {
        return text(options, "plat");
    }

    public String getClientPin() {
        return text(options, "clientPin");
    }

    public String getUp() {
        return text(options, "up");
    }

    public String getUv() {
        return text(options, "uv");
    }

    public String getLargeBlobs() {
        return text(options, "largeBlobs");
    }

    public String getEp() {
        return text(options, "ep");
    }

    public String getBioEnroll() {
        return text(options, "bioEnroll");
    }

    public String getAuthnrCfg() {
        return text(options, "authnrCfg");
    }

    public String getCredMgmt() {
        return text(options, "credMgmt");
    }

    public String getSetMinPINLength() {
        return text(options, "setMinPINLength");
    }

    public String getAlwaysUv() {
        return text(options, "alwaysUv");
    }
}
