package welroren.secsignerext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Stand-in for a smart card in a card reader: a software RSA key pair with a self-signed
 * certificate, kept in a PKCS#12 file that the card's PIN protects. The file is made on first
 * use. It signs and decrypts as the card's signing, authentication and decryption key.
 */
public class VirtualCard {

    /**
     * The name of the reader that the virtual card sits in.
     */
    public static final String READER = "Virtual Card Reader";

    private final String file;

    private final PrivateKey key;

    private final X509Certificate cert;

    private VirtualCard(String file, PrivateKey key, X509Certificate cert) {
        this.file = file;
        this.key = key;
        this.cert = cert;
    }

    /**
     * Makes the card file with the PIN unless it exists.
     */
    public static void create(String file, String pin) throws Exception {
        if (new File(file).exists()) return;
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair pair = gen.generateKeyPair();
        X500Name subject = new X500Name("CN=Virtual Card, O=Signing Client Stand-in");
        Date now = new Date();
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                subject, new BigInteger(64, new SecureRandom()), now, new Date(now.getTime() + 3650L * 86400000L),
                subject, pair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("card", pair.getPrivate(), pin.toCharArray(), new java.security.cert.Certificate[] {cert});
        File parent = new File(file).getAbsoluteFile().getParentFile();
        parent.mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, pin.toCharArray());
        }
    }

    /**
     * Opens the card with the PIN that the user entered.
     *
     * @throws SignUnitException when the PIN is wrong or the card file cannot be read.
     */
    public static VirtualCard open(String file, String pin) throws SignUnitException {
        try (InputStream in = new FileInputStream(file)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, pin == null ? new char[0] : pin.toCharArray());
            return new VirtualCard(file, (PrivateKey) store.getKey("card", pin.toCharArray()),
                    (X509Certificate) store.getCertificate("card"));
        } catch (Exception e) {
            throw new SignUnitException(false, "The virtual card refused the PIN or cannot be read: " + e.getMessage());
        }
    }

    /**
     * Verifies the PIN again, e.g. once the PIN clearance of a sign unit is used up.
     *
     * @throws SignUnitException when the PIN is wrong.
     */
    public void verifyPin(String pin) throws SignUnitException {
        open(file, pin);
    }

    public X509Certificate getCertificate() {
        return cert;
    }

    /**
     * @return the RSA (PKCS#1 v1.5) signature of a DER DigestInfo.
     */
    public byte[] signDigestInfo(byte[] digestInfo) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, key);
        return rsa.doFinal(digestInfo);
    }

    public byte[] decrypt(byte[] encrypted) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, key);
        return rsa.doFinal(encrypted);
    }
}
