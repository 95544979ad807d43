/*
 * Plain record of one certificate and its revocation status. Setters fill identifiers, algorithm
 * ids, key-usage flags, validity dates and OCSP dates. Getters expose only the key (issuer id and
 * serial number), the revocation time and the stored revocation bytes. Callers read those bytes
 * through getRevocationData, and isCrlResponse tells which format they are in, reading an unset
 * flag as false.
 */
package welroren.dave.bo;

import java.util.Date;

import welroren.secsignerext.BusinessObject;

/**
 * A certificate+OCSP data set: a certificate, identified by the issuer of its OCSP certificate id and
 * its serial number, with its properties, and the revocation data stored for it (an OCSP response, or
 * a CRL of its issuer).
 */
public class CertOcspResp extends BusinessObject {

    /**
     * First half of the record's key, paired with certSerialNumber; these two fields have both a
     * getter and a setter.
     */
    private Long ocspCertIDIssuerId;

    /**
     * Algorithm ids are boxed Longs, so each may be null when its setter was never called.
     */
    private Long certPubKeyAlgId;

    private Long certSigAlgId;

    private Long certHashAlgId;

    private Long trustedCAId;

    /**
     * With baseCertSerialNum it names a certificate in the same issuer-id-plus-serial form that
     * keys this record.
     */
    private Long baseOcspCrtIDIssId;

    /**
     * Status code kept as a raw number; nothing in this class interprets it.
     */
    private Long ocspCertStatus;

    private Long ocspSigAlgId;

    private Long ocspHashAlgId;

    private Long ocspCrtSigAlgId;

    private Long ocspCrtHashAlgId;

    /**
     * The certTsp and ocspTsp groups each hold three algorithm ids (Sig, Hash, MsgImp), one group
     * on the certificate side and one on the OCSP side.
     */
    private Long certTspSigAlgId;

    private Long certTspHashAlgId;

    private Long certTspMsgImpAlgId;

    private Long ocspTspSigAlgId;

    private Long ocspTspHashAlgId;

    private Long ocspTspMsgImpAlgId;

    /**
     * Reason code stored as a raw number alongside ocspRevocationTime.
     */
    private Long ocspRevocationReasonId;

    /**
     * Kept as text rather than a number, so two serials are equal only when spelled identically,
     * including case and leading zeros.
     */
    private String certSerialNumber;

    /**
     * The public key as a hex string, kept as text like the serial number.
     */
    private String certPubKeyHex;

    private String baseCertSerialNum;

    /**
     * Boxed flag, so null, true and false are three distinct states; nothing here defaults it.
     */
    private Boolean isAttribCert;

    /**
     * One boxed flag per key usage or extended usage; each is set independently and none is
     * checked against the others here.
     */
    private Boolean isCrtKUDigSig;

    private Boolean isCrtKUNonRep;

    private Boolean isCrtKUKeyEnc;

    private Boolean isCrtKUDataEnc;

    private Boolean isCrtKUKeyAgr;

    private Boolean isCrtKUKeyCertSign;

    private Boolean isCrtKUCrlSign;

    private Boolean isCrtKUEncipherOnly;

    private Boolean isCrtKUDecipherOnly;

    private Boolean isCrtKUTspSign;

    private Boolean isCrtKUOcspSign;

    private Boolean isCrtKUTslSign;

    private Boolean isCrtKUTlsClientAuth;

    private Boolean isCrtKUEmailSig;

    /**
     * The root and export flags are boxed too and likewise may stay null.
     */
    private Boolean isRootCert;

    private Boolean isExportable;

    /**
     * Validity window of the certificate, set independently of the OCSP dates below.
     */
    private Date certValidNotAfter;

    private Date certValidNotBefore;

    /**
     * The OCSP timing fields are copied as given; this class derives none of them from another.
     */
    private Date ocspThisUpdate;

    private Date ocspNextUpdate;

    private Date ocspProducedAt;

    private Date ocspRevocationTime;

    /**
     * The stored revocation data: the DER bytes of the OCSP response or the CRL, or null.
     */
    private byte[] ocspResp;

    /**
     * Whether the revocation data is a CRL rather than an OCSP response.
     */
    private Boolean crlResponse;

    public Long getOcspCertIDIssuerId() {
        return ocspCertIDIssuerId;
    }

    public void setOcspCertIDIssuerId(Long ocspCertIDIssuerId) {
        this.ocspCertIDIssuerId = ocspCertIDIssuerId;
    }

    public void setCertPubKeyAlgId(Long certPubKeyAlgId) {
        this.certPubKeyAlgId = certPubKeyAlgId;
    }

    public void setCertSigAlgId(Long certSigAlgId) {
        this.certSigAlgId = certSigAlgId;
    }

    public void setCertHashAlgId(Long certHashAlgId) {
        this.certHashAlgId = certHashAlgId;
    }

    public void setTrustedCAId(Long trustedCAId) {
        this.trustedCAId = trustedCAId;
    }

    public void setBaseOcspCrtIDIssId(Long baseOcspCrtIDIssId) {
        this.baseOcspCrtIDIssId = baseOcspCrtIDIssId;
    }

    public void setOcspCertStatus(Long ocspCertStatus) {
        this.ocspCertStatus = ocspCertStatus;
    }

    public void setOcspSigAlgId(Long ocspSigAlgId) {
        this.ocspSigAlgId = ocspSigAlgId;
    }

    public void setOcspHashAlgId(Long ocspHashAlgId) {
        this.ocspHashAlgId = ocspHashAlgId;
    }

    public void setOcspCrtSigAlgId(Long ocspCrtSigAlgId) {
        this.ocspCrtSigAlgId = ocspCrtSigAlgId;
    }

    public void setOcspCrtHashAlgId(Long ocspCrtHashAlgId) {
        this.ocspCrtHashAlgId = ocspCrtHashAlgId;
    }

    public void setCertTspSigAlgId(Long certTspSigAlgId) {
        this.certTspSigAlgId = certTspSigAlgId;
    }

    public void setCertTspHashAlgId(Long certTspHashAlgId) {
        this.certTspHashAlgId = certTspHashAlgId;
    }

    public void setCertTspMsgImpAlgId(Long certTspMsgImpAlgId) {
        this.certTspMsgImpAlgId = certTspMsgImpAlgId;
    }

    public void setOcspTspSigAlgId(Long ocspTspSigAlgId) {
        this.ocspTspSigAlgId = ocspTspSigAlgId;
    }

    public void setOcspTspHashAlgId(Long ocspTspHashAlgId) {
        this.ocspTspHashAlgId = ocspTspHashAlgId;
    }

    public void setOcspTspMsgImpAlgId(Long ocspTspMsgImpAlgId) {
        this.ocspTspMsgImpAlgId = ocspTspMsgImpAlgId;
    }

    public void setOcspRevocationReasonId(Long ocspRevocationReasonId) {
        this.ocspRevocationReasonId = ocspRevocationReasonId;
    }

    public String getCertSerialNumber() {
        return certSerialNumber;
    }

    public void setCertSerialNumber(String certSerialNumber) {
        this.certSerialNumber = certSerialNumber;
    }

    public void setCertPubKeyHex(String certPubKeyHex) {
        this.certPubKeyHex = certPubKeyHex;
    }

    public void setBaseCertSerialNum(String baseCertSerialNum) {
        this.baseCertSerialNum = baseCertSerialNum;
    }

    public void setIsAttribCert(Boolean isAttribCert) {
        this.isAttribCert = isAttribCert;
    }

    public void setIsCrtKUDigSig(Boolean isCrtKUDigSig) {
        this.isCrtKUDigSig = isCrtKUDigSig;
    }

    public void setIsCrtKUNonRep(Boolean isCrtKUNonRep) {
        this.isCrtKUNonRep = isCrtKUNonRep;
    }

    public void setIsCrtKUKeyEnc(Boolean isCrtKUKeyEnc) {
        this.isCrtKUKeyEnc = isCrtKUKeyEnc;
    }

    public void setIsCrtKUDataEnc(Boolean isCrtKUDataEnc) {
        this.isCrtKUDataEnc = isCrtKUDataEnc;
    }

    public void setIsCrtKUKeyAgr(Boolean isCrtKUKeyAgr) {
        this.isCrtKUKeyAgr = isCrtKUKeyAgr;
    }

    public void setIsCrtKUKeyCertSign(Boolean isCrtKUKeyCertSign) {
        this.isCrtKUKeyCertSign = isCrtKUKeyCertSign;
    }

    public void setIsCrtKUCrlSign(Boolean isCrtKUCrlSign) {
        this.isCrtKUCrlSign = isCrtKUCrlSign;
    }

    public void setIsCrtKUEncipherOnly(Boolean isCrtKUEncipherOnly) {
        this.isCrtKUEncipherOnly = isCrtKUEncipherOnly;
    }

    public void setIsCrtKUDecipherOnly(Boolean isCrtKUDecipherOnly) {
        this.isCrtKUDecipherOnly = isCrtKUDecipherOnly;
    }

    public void setIsCrtKUTspSign(Boolean isCrtKUTspSign) {
        this.isCrtKUTspSign = isCrtKUTspSign;
    }

    public void setIsCrtKUOcspSign(Boolean isCrtKUOcspSign) {
        this.isCrtKUOcspSign = isCrtKUOcspSign;
    }

    public void setIsCrtKUTslSign(Boolean isCrtKUTslSign) {
        this.isCrtKUTslSign = isCrtKUTslSign;
    }

    public void setIsCrtKUTlsClientAuth(Boolean isCrtKUTlsClientAuth) {
        this.isCrtKUTlsClientAuth = isCrtKUTlsClientAuth;
    }

    public void setIsCrtKUEmailSig(Boolean isCrtKUEmailSig) {
        this.isCrtKUEmailSig = isCrtKUEmailSig;
    }

    public void setIsRootCert(Boolean isRootCert) {
        this.isRootCert = isRootCert;
    }

    public void setIsExportable(Boolean isExportable) {
        this.isExportable = isExportable;
    }

    public void setCertValidNotAfter(Date certValidNotAfter) {
        this.certValidNotAfter = certValidNotAfter;
    }

    public void setCertValidNotBefore(Date certValidNotBefore) {
        this.certValidNotBefore = certValidNotBefore;
    }

    public void setOcspThisUpdate(Date ocspThisUpdate) {
        this.ocspThisUpdate = ocspThisUpdate;
    }

    public void setOcspNextUpdate(Date ocspNextUpdate) {
        this.ocspNextUpdate = ocspNextUpdate;
    }

    public void setOcspProducedAt(Date ocspProducedAt) {
        this.ocspProducedAt = ocspProducedAt;
    }

    /**
     * The only date with a getter; null when never set.
     */
    public Date getOcspRevocationTime() {
        return ocspRevocationTime;
    }

    public void setOcspRevocationTime(Date ocspRevocationTime) {
        this.ocspRevocationTime = ocspRevocationTime;
    }

    /**
     * Returns the stored array itself, not a copy, so changes made by the caller alter this
     * record's data.
     */
    public byte[] getRevocationData() {
        return ocspResp;
    }

    /**
     * Boolean.TRUE.equals turns an unset (null) flag into false, so a record with no flag is read
     * as holding an OCSP response; only an explicit true means CRL.
     */
    public boolean isCrlResponse() {
        return Boolean.TRUE.equals(crlResponse);
    }
}
