/*
 * One row of per-server FIDO registration settings. It holds timing values for a registration, the
 * metadata download schedule and stored BLOB, WebAuthn preference strings, and Boolean switches
 * for allowed key and attestation types. Every field has a getter and a setter except serverId,
 * which can only be set. setInvalidParams hands a list of field names to the inherited
 * setNullAttributes.
 */
package welroren.mobile.bo;

import java.util.Date;

import welroren.secsignerext.BusinessObject;

/**
 * The FIDO (WebAuthn) registration settings of a server and its stored FIDO metadata.
 */
public class FidoSettings extends BusinessObject {

    /**
     * The server whose settings these are.
     */
    private Long serverId;

    /**
     * How long a registration may take.
     */
    private Long regTimeout;

    /**
     * The pause between the checks of a registration.
     */
    private Long threadSleep;

    /**
     * When the metadata is to be downloaded next.
     */
    private Date nextUpdate;

    /**
     * When the metadata was stored last.
     */
    private Date lastUpdate;

    /**
     * The stored metadata BLOB.
     */
    private byte[] metaDataToc;

    /**
     * The WebAuthn user verification requirement.
     */
    private String userVerification;

    /**
     * The WebAuthn attestation conveyance preference.
     */
    private String attConveyancePref;

    /**
     * The days between metadata downloads; 0: the BLOB's next update.
     */
    private Long mdUpdateInterval;

    /**
     * Boxed, so null is possible besides true and false; the getters return it unchanged, leaving
     * callers to decide what null means.
     */
    private Boolean allowEd25519;

    /**
     * One flag per attestation type, named None, Basic, AttCa, Self and AnnCa; each is
     * independent, so any mix can be stored, including all false.
     */
    private Boolean allowAttTypeNone;

    private Boolean allowAttTypeBasic;

    private Boolean allowAttTypeAttCa;

    private Boolean allowAttTypeSelf;

    private Boolean allowAttTypeAnnCa;

    /**
     * Two further nullable switches, kept apart from the attestation-type flags.
     */
    private Boolean onlyDevicesWithMD;

    private Boolean onlyFidoCertified;

    public void setServerId(Long serverId) {
        this.serverId = serverId;
    }

    /**
     * This class fixes no unit; the value is handed back exactly as stored.
     */
    public Long getRegTimeout() {
        return regTimeout;
    }

    public void setRegTimeout(Long regTimeout) {
        this.regTimeout = regTimeout;
    }

    public Long getThreadSleep() {
        return threadSleep;
    }

    public void setThreadSleep(Long threadSleep) {
        this.threadSleep = threadSleep;
    }

    /**
     * Both dates are set independently; this class computes neither from mdUpdateInterval.
     */
    public Date getNextUpdate() {
        return nextUpdate;
    }

    public void setNextUpdate(Date nextUpdate) {
        this.nextUpdate = nextUpdate;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    /**
     * Returns the stored array itself, so changes made by the caller reach this object.
     */
    public byte[] getMetaDataToc() {
        return metaDataToc;
    }

    /**
     * Stores the reference given, without copying.
     */
    public void setMetaDataToc(byte[] metaDataToc) {
        this.metaDataToc = metaDataToc;
    }

    /**
     * The two WebAuthn preferences are free strings here; no value is checked against the
     * standard's allowed set.
     */
    public String getUserVerification() {
        return userVerification;
    }

    public void setUserVerification(String userVerification) {
        this.userVerification = userVerification;
    }

    public String getAttConveyancePref() {
        return attConveyancePref;
    }

    public void setAttConveyancePref(String attConveyancePref) {
        this.attConveyancePref = attConveyancePref;
    }

    /**
     * Boxed, so null is distinct from the 0 that the field comment gives a meaning.
     */
    public Long getMdUpdateInterval() {
        return mdUpdateInterval;
    }

    public void setMdUpdateInterval(Long mdUpdateInterval) {
        this.mdUpdateInterval = mdUpdateInterval;
    }

    public Boolean getAllowEd25519() {
        return allowEd25519;
    }

    public void setAllowEd25519(Boolean allowEd25519) {
        this.allowEd25519 = allowEd25519;
    }

    public Boolean getAllowAttTypeNone() {
        return allowAttTypeNone;
    }

    public void setAllowAttTypeNone(Boolean allowAttTypeNone) {
        this.allowAttTypeNone = allowAttTypeNone;
    }

    public Boolean getAllowAttTypeBasic() {
        return allowAttTypeBasic;
    }

    public void setAllowAttTypeBasic(Boolean allowAttTypeBasic) {
        this.allowAttTypeBasic = allowAttTypeBasic;
    }

    public Boolean getAllowAttTypeAttCa() {
        return allowAttTypeAttCa;
    }

    public void setAllowAttTypeAttCa(Boolean allowAttTypeAttCa) {
        this.allowAttTypeAttCa = allowAttTypeAttCa;
    }

    public Boolean getAllowAttTypeSelf() {
        return allowAttTypeSelf;
    }

    public void setAllowAttTypeSelf(Boolean allowAttTypeSelf) {
        this.allowAttTypeSelf = allowAttTypeSelf;
    }

    public Boolean getAllowAttTypeAnnCa() {
        return allowAttTypeAnnCa;
    }

    public void setAllowAttTypeAnnCa(Boolean allowAttTypeAnnCa) {
        this.allowAttTypeAnnCa = allowAttTypeAnnCa;
    }

    public Boolean getOnlyDevicesWithMD() {
        return onlyDevicesWithMD;
    }

    public void setOnlyDevicesWithMD(Boolean onlyDevicesWithMD) {
        this.onlyDevicesWithMD = onlyDevicesWithMD;
    }

    public Boolean getOnlyFidoCertified() {
        return onlyFidoCertified;
    }

    public void setOnlyFidoCertified(Boolean onlyFidoCertified) {
        this.onlyFidoCertified = onlyFidoCertified;
    }

    /**
     * Names the settings whose posted values were invalid; saving clears them.
     */
    public void setInvalidParams(String[] invalidParams) {
        // Passes the array unchanged to the inherited setNullAttributes; this class adds no
        // handling of its own.
        setNullAttributes(invalidParams);
    }
}
