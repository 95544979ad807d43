package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Connection;

import welroren.secpki.bo.SoftSignUnit;

/**
 * The server's session of its stored soft sign units: it opens the key store of a unit that was
 * registered without a PIN. A key store is PKCS#12 with one key and its certificate under the PIN
 * (none: the empty one).
 */
@Service(module = Module.IDSERVER, scope = ScopeType.STATELESS)
public class SoftSignUnitSession implements SignUnitSession {

    @Override
    public SignUnit open(SoftSignUnit unit, boolean exclusive, Connection con) throws SignUnitException {
        // A null unit or a missing key store fails before any parsing.
        if (unit == null || unit.getKeyStore() == null) throw new SignUnitException(false, "The sign unit has no key of the server.");
        try {
            // A null PIN means the empty password, so only key stores saved without a PIN open
            // here; any other store fails with an IOException.
            KeyStore.PrivateKeyEntry entry = load(unit.getKeyStore(), null);
            return new SoftKeySignUnit(unit.getId(), entry.getPrivateKey(), (X509Certificate) entry.getCertificate());
        } catch (GeneralSecurityException | IOException e) {
            throw new SignUnitException(false, "Cannot open the sign unit " + unit.getId() + ": " + e.getMessage());
        }
    }

    /**
     * @return the key store (PKCS#12) of the key and its certificate under the PIN.
     */
    public static byte[] store(PrivateKey key, X509Certificate cert, String pin) throws GeneralSecurityException, IOException {
        // A null PIN and "" give the same empty password, so store and load agree on units without
        // a PIN.
        char[] password = pin == null ? new char[0] : pin.toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        // Loading from null creates an empty store; setKeyEntry needs an initialised store.
        store.load(null, null);
        // The chain holds only the key's own certificate, under the alias "key".
        store.setKeyEntry("key", key, password, new java.security.cert.Certificate[] {cert});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        store.store(out, password);
        return out.toByteArray();
    }

    /**
     * @return the first key and its certificate of the key store (PKCS#12) under the PIN.
     * @throws IOException when the PIN is wrong.
     */
    public static KeyStore.PrivateKeyEntry load(byte[] keyStore, String pin) throws GeneralSecurityException, IOException {
        char[] password = pin == null ? new char[0] : pin.toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new ByteArrayInputStream(keyStore), password);
        // Certificate-only entries are skipped; the first key entry in alias order wins.
        for (String alias : java.util.Collections.list(store.aliases())) {
            // The entry is opened with the same password as the store, as store() writes it.
            if (store.isKeyEntry(alias)) return (KeyStore.PrivateKeyEntry) store.getEntry(alias, new KeyStore.PasswordProtection(password));
        }
        throw new java.security.KeyStoreException("The key store holds no key.");
    }

    /**
     * @return the certificate of the DER bytes.
     */
    public static X509Certificate x509(byte[] der) throws GeneralSecurityException {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }
}
