package welroren.secsignerext;

import java.sql.Connection;
import java.util.Random;

/**
 * A unit that holds signing keys: a smart card in a reader or a soft key.
 */
public interface SignUnit {

    /**
     * @return whether the unit may sign for the requests of a queue with these requirements (null:
     * any).
     */
    boolean matches(Long signUnitId, Long userId, Long userGroupId, Boolean sealRequired, boolean pseudonymAllowed,
            Connection con);

    /**
     * Signs a document hash (SHA-256) with the signing key.
     *
     * @return the signature value.
     */
    byte[] sign(byte[] hash) throws SignUnitException;

    /**
     * The authentication-key counterpart of sign, taking a digest info instead of a bare hash.
     */
    byte[] signWithAuthKey(byte[] digestInfo, boolean template) throws SignUnitException;

    byte[] decrypt(byte[] encrypted, boolean template) throws SignUnitException;

    /**
     * Each certificate getter can throw SignUnitException, so callers must handle failure per key.
     */
    Certificate getSigningCert() throws SignUnitException;

    Certificate getAuthCert() throws SignUnitException;

    Certificate getDecryptCert() throws SignUnitException;

    CardInfo getCardInfo();

    boolean hasSecurePinEntry() throws SignUnitException;

    Random getRandom();

    boolean isBusy();

    boolean isActive();

    void stop();

    void handleEvent(SignUnitEvent event);

    void close();
}
