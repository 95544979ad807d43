package welroren.secsignerext;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

/**
 * The signing client without a window. It reads the settings file named by its first argument
 * (default {@code signer.properties}), opens the smart cards (through the connector when the config
 * dir has its {@code connectorAccess.properties}), signs the SHA-256 hash of each file named by the
 * other arguments and writes the signature (Base64) to {@code <file>.sig}; when
 * {@code secpki.baseUrl} is set and files are named, it also logs in at SecPKI, lists its seal
 * configurations and has the files sealed there, written to {@code <file>.sealed}.
 */
public final class SecSignerClient {

    private SecSignerClient() {
    }

    public static void main(String[] args) throws Exception {
        SignerConfig config = new SignerConfig();
        // The first argument is always the settings file, so the files to sign start at args[1].
        try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "signer.properties")) {
            config.load(in);
        }
        AppContext context = new AppContext(config.getProperty("signer.configDir", "data-signer"), config,
                new ConsoleGuiFactory(config), null);
        // There is one request per file argument. With no file arguments the array is empty, but
        // sign still opens the cards.
        SignRequest[] requests = new SignRequest[Math.max(0, args.length - 1)];
        for (int i = 0; i < requests.length; i++) {
            requests[i] = new SignRequest(Files.readAllBytes(Paths.get(args[i + 1])), null);
            // The bare file name, without directories, becomes the request's reason.
            requests[i].setReason(Paths.get(args[i + 1]).getFileName().toString());
        }
        sign(new SmartCardManager(context), requests);
        for (int i = 0; i < requests.length; i++) {
            // Only the first signature of each request is written; e.g. report.pdf gives
            // report.pdf.sig, holding Base64 text.
            Files.writeString(Paths.get(args[i + 1] + ".sig"),
                    Base64.getEncoder().encodeToString(requests[i].getSignatures().get(0).getSignatureValue()));
            Log.info("Signed " + args[i + 1] + " (SHA-256 " + HexFormat.toHexString(
                    requests[i].getSignatures().get(0).getDigest()) + ")");
        }
        // Sealing needs both a SecPKI base URL and at least one file.
        if (config.getProperty("secpki.baseUrl") != null && requests.length > 0) {
            SecPkiClient secPki = new SecPkiClient(config);
            secPki.login();
            for (welroren.workflow.bo.SealConfig sealConfig : secPki.fetchSealConfigs()) {
                Log.info("SecPKI seal configuration: " + sealConfig.getShortName());
            }
            secPki.sealDocuments(requests);
            for (int i = 0; i < requests.length; i++) {
                Path sealed = Paths.get(args[i + 1] + ".sealed");
                // Each request's data is written out after sealDocuments has run on it.
                Files.write(sealed, requests[i].getData());
                Log.info("Sealed " + args[i + 1] + " at SecPKI: " + sealed);
            }
        }
    }

    /**
     * Opens the smart cards (through the connector when its access properties are set), adds the
     * attribute certificate of the config dir and signs the requests with the cards.
     */
    static void sign(SmartCardManager cards, SignRequest[] requests) throws Exception {
        cards.initSignUnitsIfIdle(null, cards.hasConnectorProperties(), null, false, true, true, false, false, null, new ProgressListener() {
            @Override
            public void setStatus(int status, String text) {
                Log.info("Smart cards: " + text);
            }

            @Override
            public void setProgress(int step) {
            }
        }, null, null);
        try {
            cards.getAttributeCertFromConfig();
            // The timeout defaults to 60 seconds and is trimmed before parsing; a non-numeric
            // value throws NumberFormatException before anything is signed.
            new SignUnitPool(cards.getSignUnits()).sign(requests,
                    Integer.parseInt(cards.getConfig().getProperty("signer.timeoutSeconds", "60").trim()),
                    null, null, null, null, true, null);
        } finally {
            // The cards are reset even when signing fails.
            cards.reset();
        }
    }
}
