package welroren.secsignersigg;

import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import welroren.mobile.bo.SecSignID;
import welroren.secsignerext.*;

/**
 * Checks the password of a SecSign ID against its stored hash (PBKDF2, salted).
 */
public class PasswordChecker {

    /**
     * The count is not stored with the hash, so changing it makes every stored password fail the
     * check.
     */
    private static final int ITERATIONS = 10000;

    /**
     * @param remoteAddress the client's address, for the log
     * @param passwordPolicy the caller's password policy; the check here keeps no failure counts,
     *        locks or expiry, so neither the policy nor the four switches after it change it
     * @param errorCode when not null, a wrong password throws instead of returning false
     * @return whether the password is the SecSign ID's
     * @throws BadRequestException with the error code when the password is wrong and the code is given
     */
    public Boolean checkPassword(SecSignID secSignId, String password, InetAddress remoteAddress, Object passwordPolicy,
            boolean policySwitch1, boolean policySwitch2, boolean policySwitch3, boolean policySwitch4, Integer errorCode, Connection con)
            throws BadRequestException {
        String stored = secSignId.getPassword();
        // The stored form is Base64 salt, ':', Base64 hash, as hash writes it. A null stored
        // value, a missing ':', a ':' at the start or a null password counts as a wrong password.
        // A part that is not valid Base64 throws IllegalArgumentException. MessageDigest.isEqual
        // compares all bytes rather than stopping at the first difference.
        boolean correct = stored != null && stored.indexOf(':') > 0 && password != null
                && MessageDigest.isEqual(Base64.getDecoder().decode(stored.substring(stored.indexOf(':') + 1)),
                        derive(password, Base64.getDecoder().decode(stored.substring(0, stored.indexOf(':')))));
        if (!correct) {
            Log.info("Wrong password for SecSign ID '" + secSignId.getIdName() + "' from " + remoteAddress);
            // The log line comes before the throw, so a wrong password is logged whether or not an
            // error code is given.
            if (errorCode != null) throw new BadRequestException("Password is not correct for SecSign ID '" + secSignId.getIdName() + "'.", errorCode);
        }
        return correct;
    }

    /**
     * @return the hash to store for the password, with its salt.
     */
    public static String hash(String password) {
        byte[] salt = new byte[16];
        // Each call uses a new 16-byte salt, so the same password gives a different stored value
        // every time.
        new SecureRandom().nextBytes(salt);
        return Base64.getEncoder().encodeToString(salt) + ":" + Base64.getEncoder().encodeToString(derive(password, salt));
    }

    private static byte[] derive(String password, byte[] salt) {
        try {
            // 256 bits give 32 bytes, which are 44 Base64 characters after the ':' in the stored
            // form.
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256)).getEncoded();
        } catch (GeneralSecurityException e) {
            // Unchecked, so callers of hash and checkPassword need not declare it.
            throw new IllegalStateException("PBKDF2 is not available: " + e.getMessage(), e);
        }
    }
}
