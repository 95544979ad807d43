package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The signing client: smart cards (the virtual card) opened by the SmartCardManager, requests
 * signed through the SignRequestQueue of a SignUnitPool.
 */
class SigningTest {

    @TempDir
    Path dir;

    private AppContext context(String pin) {
        SignerConfig config = new SignerConfig();
        config.setProperty("virtualcard.file", dir.resolve("card.p12").toString());
        config.setProperty("virtualcard.pin", "123456");
        config.setProperty("signer.pin", pin);
        return new AppContext(dir.toString(), config, new ConsoleGuiFactory(config), null);
    }

    private static SignRequest request(String text) {
        return new SignRequest(text.getBytes(StandardCharsets.UTF_8), null);
    }

    @Test
    void signsEachDocumentHashWithTheCard() throws Exception {
        SignRequest[] requests = {request("first"), request("second")};
        SecSignerClient.sign(context("123456"), requests);
        for (int i = 0; i < 2; i++) {
            SignatureResult result = requests[i].getSignatures().get(0);
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(result.getCertificate()));
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(cert);
            verifier.update(requests[i].getData());
            assertTrue(verifier.verify(result.getSignatureValue()));
            assertTrue(requests[i].isFinished());
        }
        assertEquals(VirtualCard.READER, SmartCardManager.readReaderConfig(dir.toString()));
    }

    @Test
    void refusesAWrongPinAndTimesOutWithoutASuitableUnit() throws Exception {
        assertThrows(SignUnitException.class, () -> SecSignerClient.sign(context("000000"), new SignRequest[] {request("x")}));

        SmartCardManager cards = new SmartCardManager(context("123456"));
        cards.initSignUnitsIfIdle(null, false, null, false, true, true, false, false, null, new ProgressListener() {
            public void setStatus(int status, String text) {
            }

            public void setProgress(int step) {
            }
        }, null, null);
        SignRequest[] requests = {request("a"), request("b")};
        SignUnitException e = assertThrows(SignUnitException.class, () -> new SignUnitPool(cards.getSignUnits())
                .sign(requests, 1, null, null, null, Boolean.TRUE, true, null));
        assertTrue(e.getMessage().startsWith("2 documents could not be signed"), e.getMessage());
        assertNull(requests[0].getSignatures());
    }
}
