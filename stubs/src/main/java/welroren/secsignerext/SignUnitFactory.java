package welroren.secsignerext;

import welroren.common.GeneralOptions;
import welroren.cryptolib.SoftKey;

/**
 * Stand-in for the card-reader driver layer (CT-API, PC/SC, PKCS#11 drivers and the
 * health-telematics connector). It knows one reader, {@link VirtualCard#READER}, with the
 * virtual card whose file the setting {@code virtualcard.file} names (made on first use with the
 * PIN {@code virtualcard.pin}); the card is opened with the PIN that the user enters in the PIN
 * dialog. It needs no native drivers.
 */
public class SignUnitFactory {

    private final SignerConfig settings;

    public SignUnitFactory(GeneralOptions options, SignerConfig settings, SignUnitEnvironment env) {
        this.settings = settings;
    }

    public boolean areDriversValid() {
        return true;
    }

    public void initializeDrivers() {
    }

    public void cancelSearch() {
    }

    public void reloadConnectorProperties() {
    }

    public String[] getReaderNames() {
        return new String[] {VirtualCard.READER};
    }

    public String[] getAllReaderNames() {
        return getReaderNames();
    }

    public SmartCardEntry[] listSmartCards(ConnectorProperties connector) throws Exception {
        if (!connector.isConfigured()) throw new JobException("No connector is configured.");
        return new SmartCardEntry[] {new SmartCardEntry() {
        }};
    }

    public SignUnit[] createSignUnitsViaConnector(Connector connector, String reader, ConnectorProperties properties,
            boolean b1, int clearanceMinutes, int clearanceSigCount, boolean b2, boolean requireAuthCert,
            boolean blockUntilReady, boolean authRequired, boolean requireSigningCert, boolean requireDecryptionCert,
            CardAccessNumberStore cans, AttributeCertProvider attributeCerts, PinRequestListener pinListener,
            ProgressListener progress, PinDialogFactory dialogs, SignUnitStateListener stateListener,
            CertificateListener certListener) throws SignUnitException {
        return new SignUnit[] {new ConnectorSignUnit(null, connector, reader, 1, reader, null, false, 0, 0, false,
                false, null, false, false, false, false, null, null, null, null, null, null, null, null, null)};
    }

    public SignUnit[] createSignUnits(GeneralOptions options, Connector connector, String reader, boolean b1,
            boolean b2, int clearanceMinutes, int clearanceSigCount, boolean b3, boolean requireAuthCert,
            boolean blockUntilReady, boolean authRequired, boolean requireSigningCert, boolean requireDecryptionCert,
            CardAccessNumberStore cans, AttributeCertProvider attributeCerts, PinRequestListener pinListener,
            ProgressListener progress, PinDialogFactory dialogs, SignUnitStateListener stateListener,
            CertificateListener certListener, DialogProvider dialogProvider) throws SignUnitException {
        if (reader != null && !VirtualCard.READER.equals(reader)) {
            throw new SignUnitException(true, "No card reader '" + reader + "'.");
        }
        if (progress != null) progress.setStatus(0, VirtualCard.READER);
        String file = settings.getProperty("virtualcard.file", "virtualcard.p12");
        try {
            VirtualCard.create(file, settings.getProperty("virtualcard.pin", "123456"));
        } catch (Exception e) {
            throw new SignUnitException(false, "Cannot make the virtual card: " + e);
        }
        PinDialog pin = dialogs.createPinDialog(null, 6, 8, "PIN", false, false, false);
        pin.show();
        VirtualCard card = VirtualCard.open(file, pin.getInput());
        if (progress != null) progress.setStatus(1, VirtualCard.READER);
        return new SignUnit[] {new CardSignUnit(1, card)};
    }

    public SignUnit[] createSoftKeySignUnits(SoftKey key, String reader, ProgressListener progress,
            PinDialogFactory dialogs, SignUnitStateListener stateListener, CertificateListener certListener)
            throws SignUnitException {
        throw new SignUnitException(false, "The card-reader stand-in holds no soft keys.");
    }
}
