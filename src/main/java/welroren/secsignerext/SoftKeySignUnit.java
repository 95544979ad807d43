/*
 * Wraps one software RSA private key and its certificate as a sign unit with no card, no PIN pad
 * and no busy state. Signing, auth signing and decryption all end in rsa(), which runs PKCS#1 v1.5
 * RSA with that one key. The same certificate is given for all three roles. The fields are fixed
 * at construction, and stop, close and handleEvent do nothing.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.util.Random;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;

/**
 * A sign unit over a software RSA key and its certificate: a stored soft sign unit of the server
 * that {@link SoftSignUnitSession} opened. Its one key signs, authenticates and decrypts.
 */
public class SoftKeySignUnit implements SignUnit {

    private final Long id;

    private final PrivateKey key;

    private final X509Certificate cert;

    /**
     * One SecureRandom per unit, which getRandom hands out as it is.
     */
    private final Random random = new SecureRandom();

    SoftKeySignUnit(Long id, PrivateKey key, X509Certificate cert) {
        this.id = id;
        this.key = key;
        this.cert = cert;
    }

    @Override
    public boolean matches(Long signUnitId, Long userId, Long userGroupId, Boolean sealRequired,
            boolean pseudonymAllowed, Connection con) {
        // A null id accepts any unit; the user, group, seal and pseudonym arguments do not affect
        // the match.
        return signUnitId == null || signUnitId.equals(id);
    }

    @Override
    public byte[] sign(byte[] hash) throws SignUnitException {
        try {
            // The hash is labelled SHA-256 in the DigestInfo whatever its length, so callers must
            // pass a SHA-256 hash; encrypting the encoded DigestInfo with the private key yields
            // the signature.
            return rsa(Cipher.ENCRYPT_MODE, new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256,
                    DERNull.INSTANCE), hash).getEncoded());
        } catch (IOException e) {
            throw new SignUnitException(false, e.getMessage());
        }
    }

    @Override
    public byte[] signWithAuthKey(byte[] digestInfo, boolean template) throws SignUnitException {
        // The caller passes an already encoded DigestInfo, which is padded and signed as given.
        return rsa(Cipher.ENCRYPT_MODE, digestInfo);
    }

    @Override
    public byte[] decrypt(byte[] encrypted, boolean template) throws SignUnitException {
        return rsa(Cipher.DECRYPT_MODE, encrypted);
    }

    /**
     * @return the data encrypted (a PKCS#1 v1.5 signature of a DigestInfo) or decrypted with the key.
     */
    private byte[] rsa(int mode, byte[] data) throws SignUnitException {
        try {
            // Each call gets a new Cipher, so calls share no cipher state.
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(mode, key);
            return rsa.doFinal(data);
        } catch (GeneralSecurityException e) {
            // The unit id is added to the message, so a failing unit can be told apart.
            throw new SignUnitException(false, "The soft sign unit " + id + " failed: " + e.getMessage());
        }
    }

    @Override
    public Certificate getSigningCert() {
        return new Certificate(cert);
    }

    @Override
    public Certificate getAuthCert() {
        return getSigningCert();
    }

    @Override
    public Certificate getDecryptCert() {
        return getSigningCert();
    }

    @Override
    public CardInfo getCardInfo() {
        return null;
    }

    @Override
    public boolean hasSecurePinEntry() {
        return false;
    }

    @Override
    public Random getRandom() {
        return random;
    }

    @Override
    public boolean isBusy() {
        return false;
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public void stop() {
    }

    @Override
    public void handleEvent(SignUnitEvent event) {
    }

    @Override
    public void close() {
    }
}
