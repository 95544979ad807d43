/*
 * Signs requests with a virtual card file kept in a temporary directory, through
 * SecSignerClient.sign and a SmartCardManager built by context. Each resulting signature is then
 * verified against the certificate returned with it. Settings passed to context decide where the
 * PIN comes from, the PIN clearance limit, a CAN, the attribute certificate lookup and the integer
 * returned by getInt1. The tests cover a wrong PIN, a pool with no suitable unit, PINs and a CAN
 * read from a replaced standard input, and the manager's call-backs recorded by an overriding
 * subclass, once without and once with a connector access file.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.*;

import java.beans.PropertyVetoException;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.AttributeCertificateHolder;
import org.bouncycastle.cert.AttributeCertificateIssuer;
import org.bouncycastle.cert.X509v2AttributeCertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The signing client: smart cards (the virtual card) opened by the SmartCardManager, locally or
 * through the connector, requests signed through the SignRequestQueue of a SignUnitPool; the PIN
 * clearance, the console dialogs and the card engine's call-backs of the SmartCardManager.
 */
class SigningTest {

    /**
     * Each test gets a fresh directory. It holds the card file, the reader configuration, the CAN
     * file and the connector and attribute certificate files that the tests write or read.
     */
    @TempDir
    Path dir;

    /**
     * @param pin {@code signer.pin}, none: the PIN is read from standard input.
     * @param settings further settings, name and value.
     */
    private AppContext context(String pin, String... settings) {
        SignerConfig config = new SignerConfig();
        config.setProperty("virtualcard.file", dir.resolve("card.p12").toString());
        config.setProperty("virtualcard.pin", "123456");
        if (pin != null) config.setProperty("signer.pin", pin);
        // settings must come as name-value pairs. With an odd count, settings[i + 1] goes past the
        // end of the array for the last name.
        for (int i = 0; i < settings.length; i += 2) config.setProperty(settings[i], settings[i + 1]);
        // The temporary directory also serves as the application directory. A ConsoleGuiFactory
        // over the same config answers the dialogs on the console.
        return new AppContext(dir.toString(), config, new ConsoleGuiFactory(config), null);
    }

    private static SignRequest request(String text) {
        return new SignRequest(text.getBytes(StandardCharsets.UTF_8), null);
    }

    /**
     * Takes the first signature result and rebuilds its certificate from the encoded bytes. It
     * then verifies the signature value over the request's raw data with SHA256withRSA, which
     * succeeds when the card signed the SHA-256 digest of that data. It also requires the request
     * to be marked finished.
     */
    private static void assertSigned(SignRequest request) throws Exception {
        SignatureResult result = request.getSignatures().get(0);
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(result.getCertificate()));
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(cert);
        verifier.update(request.getData());
        assertTrue(verifier.verify(result.getSignatureValue()));
        assertTrue(request.isFinished());
    }

    @Test
    void signsEachDocumentHashWithTheCard() throws Exception {
        SignRequest[] requests = {request("first"), request("second")};
        SecSignerClient.sign(new SmartCardManager(context("123456")), requests);
        assertSigned(requests[0]);
        assertSigned(requests[1]);
        // Signing also records the reader in the directory, and it must be the virtual card's
        // reader.
        assertEquals(VirtualCard.READER, SmartCardManager.readReaderConfig(dir.toString()));
    }

    @Test
    void refusesAWrongPinAndTimesOutWithoutASuitableUnit() throws Exception {
        // With PIN 000000 the whole sign call fails with SignUnitException.
        assertThrows(SignUnitException.class, () -> SecSignerClient.sign(new SmartCardManager(context("000000")),
                new SignRequest[] {request("x")}));

        SmartCardManager cards = new SmartCardManager(context("123456"));
        // Opens the sign units first, with a listener that ignores every status and progress
        // update. The positional flags are passed exactly as shown.
        cards.initSignUnitsIfIdle(null, false, null, false, true, true, false, false, null, new ProgressListener() {
            public void setStatus(int status, String text) {
            }

            public void setProgress(int step) {
            }
        }, null, null);
        SignRequest[] requests = {request("a"), request("b")};
        // The pool is asked for two requests with 1 as the second argument. It fails with a
        // message that starts with the number of documents left unsigned (here 2), and the first
        // request keeps no signatures.
        SignUnitException e = assertThrows(SignUnitException.class, () -> new SignUnitPool(cards.getSignUnits())
                .sign(requests, 1, null, null, null, Boolean.TRUE, true, null));
        assertTrue(e.getMessage().startsWith("2 documents could not be signed"), e.getMessage());
        assertNull(requests[0].getSignatures());
    }

    /**
     * Standard input is read by one reader for the process, so one test reads it: the PINs at the
     * start and at the clearance limit (a wrong one refuses), then the CAN, which the PIN never answers.
     */
    @Test
    void readsPinsAtTheClearanceLimitAndTheCanFromTheConsole() throws Exception {
        // Trace of the four lines: the first unlocks the card for request a, the second clears
        // request b once the limit of one signature is reached, the third (wrong) refuses request
        // c, and the fourth is left for the CAN of the second sign call.
        System.setIn(new ByteArrayInputStream("123456\n123456\n000000\n112233\n".getBytes(StandardCharsets.UTF_8)));
        SignRequest[] requests = {request("a"), request("b"), request("c")};
        assertThrows(SignUnitException.class, () -> SecSignerClient.sign(new SmartCardManager(
                context(null, "signer.pinClearanceSignatures", "1")), requests));
        assertSigned(requests[0]);
        assertSigned(requests[1]);
        // The refusal at the third request leaves it unsigned, while the first two keep their
        // verified signatures.
        assertNull(requests[2].getSignatures());

        SignRequest[] contactless = {request("d")};
        // The card is configured with CAN 112233, and the remaining console line supplies the same
        // value.
        SecSignerClient.sign(new SmartCardManager(context("123456", "virtualcard.can", "112233")), contactless);
        assertSigned(contactless[0]);
        Properties cans = new Properties();
        try (FileInputStream in = new FileInputStream(dir.resolve("cardAccessNumbers.properties").toFile())) {
            cans.load(in);
        }
        // The entered CAN ends up in cardAccessNumbers.properties in the directory, as that file's
        // only value.
        assertEquals(List.of("112233"), List.copyOf(cans.values()));
    }

    @Test
    void callsTheCardManagerBackLocallyAndThroughTheConnector() throws Exception {
        // The card file is created up front so that its certificate can be read and tied to an
        // attribute certificate before any signing.
        VirtualCard.create(dir.resolve("card.p12").toString(), "123456");
        X509Certificate cert = VirtualCard.open(dir.resolve("card.p12").toString(), "123456").getCertificate();
        byte[] encoded = cert.getEncoded();
        // Writes into role.ac a Base64 attribute certificate whose holder is the card's
        // certificate, signed with a fresh EC key. The *.ac filter set below is what lets the
        // manager find it.
        Files.writeString(dir.resolve("role.ac"), Base64.getEncoder().encodeToString(new X509v2AttributeCertificateBuilder(
                new AttributeCertificateHolder(new JcaX509CertificateHolder(cert)), new AttributeCertificateIssuer(
                new X500Name("CN=Attribute Authority")), BigInteger.TEN, new Date(), new Date()).build(
                new JcaContentSignerBuilder("SHA256withECDSA").build(KeyPairGenerator.getInstance("EC")
                .generateKeyPair().getPrivate())).getEncoded()));
        List<String> calls = new CopyOnWriteArrayList<>();
        // The first pass signs with no connector file. The second writes
        // connectorAccess.properties with a url, and the expected calls then show a
        // ConnectorSignUnit instead of a CardSignUnit.
        for (String connector : new String[] {null, "url=http://127.0.0.1:1/"}) {
            if (connector != null) Files.writeString(dir.resolve("connectorAccess.properties"), connector);
            SignRequest[] requests = {request("a"), request("b")};
            SecSignerClient.sign(new SmartCardManager(context("123456", "signer.attributeCertFilter", "*.ac",
                    "signer.int1", "7")) {
                @Override
                public int getInt1() {
                    calls.add("int1 " + super.getInt1());
                    return super.getInt1();
                }

                @Override
                public void smartCardInsertedCert(byte[] decryptCert, byte[] authCert, byte[] signerCert)
                        throws PropertyVetoException {
                    calls.add("inserted " + Arrays.equals(encoded, signerCert));
                    super.smartCardInsertedCert(decryptCert, authCert, signerCert);
                }

                @Override
                public void onSignUnitStateChanged(SignUnit unit, CardInfo card, SignUnitEventCode code)
                        throws PropertyVetoException {
                    calls.add(unit + " " + code);
                    super.onSignUnitStateChanged(unit, card, code);
                }

                @Override
                public AttributeCertificate[] getAttributeCertsFor(Certificate cert) throws SignUnitException {
                    AttributeCertificate[] certs = super.getAttributeCertsFor(cert);
                    calls.add("attribute certs " + certs.length);
                    return certs;
                }
            }, requests);
            assertSigned(requests[0]);
            assertSigned(requests[1]);
        }
        // Per pass: getInt1 returns 7 from signer.int1, the inserted signer certificate equals the
        // card's, the unit reports UNLOCKED once, and attribute certificates are looked up twice,
        // each lookup finding the one in role.ac.
        assertEquals("int1 7, inserted true, CardSignUnit 1 UNLOCKED, attribute certs 1, attribute certs 1, "
                + "int1 7, inserted true, ConnectorSignUnit 1 UNLOCKED, attribute certs 1, attribute certs 1",
                String.join(", ", calls));
    }
}
