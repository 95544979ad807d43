package welroren.user.bo;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.HexFormat;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.SoftSignUnitSession;

/**
 * The soft key of a SecSign ID and its certificate (DER), as the portal lists it (table
 * UserCertificate of the portal database): privateKey is the key as he uploaded it (PKCS#12 under
 * his password; under the empty one for a key that the server made), which the Desktop app gets at
 * log-in; signingKey the same key under the empty password, with which the server signs his documents.
 */
public class UserCertificate extends BusinessObject {

    private String secSignId;

    private byte[] certificate;

    private byte[] privateKey;

    private byte[] signingKey;

    public void setSecSignId(String secSignId) {
        this.secSignId = secSignId;
    }

    public void setCertificate(byte[] certificate) {
        this.certificate = certificate;
    }

    public byte[] getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(byte[] privateKey) {
        this.privateKey = privateKey;
    }

    public byte[] getSigningKey() {
        return signingKey;
    }

    public void setSigningKey(byte[] signingKey) {
        this.signingKey = signingKey;
    }

    public String getSubjectCommonName() {
        // Each call parses the certificate again. Bytes that are not a certificate throw
        // IllegalStateException.
        return commonName(cert().getSubjectX500Principal());
    }

    public String getIssuerCommonName() {
        return commonName(cert().getIssuerX500Principal());
    }

    /**
     * @return the SHA-256 of the certificate, hex.
     */
    public String getHashCertificate() {
        try {
            // Hashes the stored DER bytes. HexFormat.of() gives 64 lowercase hex characters.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(certificate));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getSerialNumber() {
        // The serial number in decimal, from BigInteger.toString().
        return cert().getSerialNumber().toString();
    }

    private java.security.cert.X509Certificate cert() {
        try {
            return SoftSignUnitSession.x509(certificate);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Not a certificate: " + e.getMessage(), e);
        }
    }

    private static String commonName(X500Principal name) {
        // Re-read through the encoded name as Bouncy Castle's X500Name. Only the first CN counts,
        // and a name with no CN gives "".
        RDN[] cn = X500Name.getInstance(name.getEncoded()).getRDNs(BCStyle.CN);
        // IETFUtils.valueToString gives the RFC 4514 string form, so characters such as ',' may
        // come escaped.
        return cn.length == 0 ? "" : IETFUtils.valueToString(cn[0].getFirst().getValue());
    }
}
