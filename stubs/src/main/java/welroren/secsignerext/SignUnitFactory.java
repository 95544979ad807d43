package welroren.secsignerext;

import welroren.common.GeneralOptions;
import welroren.cryptolib.SoftKey;
import welroren.secsignersigg.SmartCardInsertionCertListener;

/**
 * Stand-in for the card-reader driver layer (CT-API, PC/SC, PKCS#11 drivers and the
 * health-telematics connector). It knows one reader, {@link VirtualCard#READER}, with the
 * virtual card whose file the setting {@code virtualcard.file} names (made on first use with the
 * PIN {@code virtualcard.pin}); the card is opened with the PIN that the user enters in the PIN
 * dialog. With {@code virtualcard.can} set, the card is contactless and needs that card access
 * number. Through a connector ({@link VirtualConnector}) it offers the same card. It needs no native
 * drivers. The state listener that it is given is also told of inserted cards.
 */
public class SignUnitFactory {

    private final SignerConfig settings;

    private final SignUnitEnvironment env;

    public SignUnitFactory(GeneralOptions options, SignerConfig settings, SignUnitEnvironment env) {
        this.settings = settings;
        this.env = env;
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

    public <L extends SignUnitStateListener & SmartCardInsertionCertListener> SignUnit[] createSignUnitsViaConnector(
            Connector connector, String reader, ConnectorProperties properties,
            boolean b1, int clearanceMinutes, int clearanceSigCount, boolean b2, boolean requireAuthCert,
            boolean blockUntilReady, boolean authRequired, boolean requireSigningCert, boolean requireDecryptionCert,
            CardAccessNumberStore cans, AttributeCertProvider attributeCerts, PinRequestListener pinListener,
            ProgressListener progress, PinDialogFactory dialogs, L stateListener,
            CertificateListener certListener) throws SignUnitException {
        VirtualCard card = openCard(progress, dialogs);
        CardSignUnit unit = new ConnectorSignUnit(null, connector == null ? new VirtualConnector(card) : connector,
                reader, 1, reader, null, false, 0, 0, false, false, null, false, false, false, false, null, null, null,
                null, null, null, null, stateListener, null);
        unit.engage(settings.getProperty("virtualcard.can"), clearanceMinutes, clearanceSigCount, dialogs,
                stateListener, cans, attributeCerts);
        return new SignUnit[] {unit};
    }

    public <L extends SignUnitStateListener & SmartCardInsertionCertListener> SignUnit[] createSignUnits(
            GeneralOptions options, Connector connector, String reader, boolean b1,
            boolean b2, int clearanceMinutes, int clearanceSigCount, boolean b3, boolean requireAuthCert,
            boolean blockUntilReady, boolean authRequired, boolean requireSigningCert, boolean requireDecryptionCert,
            CardAccessNumberStore cans, AttributeCertProvider attributeCerts, PinRequestListener pinListener,
            ProgressListener progress, PinDialogFactory dialogs, L stateListener,
            CertificateListener certListener, DialogProvider dialogProvider) throws SignUnitException {
        if (reader != null && !VirtualCard.READER.equals(reader)) {
            throw new SignUnitException(true, "No card reader '" + reader + "'.");
        }
        VirtualCard card = openCard(progress, dialogs);
        CardSignUnit unit = new CardSignUnit(1, stateListener);
        try {
            unit.insert(card);
        } catch (Exception e) {
            throw new SignUnitException(false, e.getMessage());
        }
        unit.engage(settings.getProperty("virtualcard.can"), clearanceMinutes, clearanceSigCount, dialogs,
                stateListener, cans, attributeCerts);
        return new SignUnit[] {unit};
    }

    /**
     * Makes the virtual card unless it exists and opens it with the PIN of the PIN dialog.
     */
    private VirtualCard openCard(ProgressListener progress, PinDialogFactory dialogs) throws SignUnitException {
        Log.info("Card engine environment values: " + env.getInt1() + ", " + env.getInt2());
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
        return card;
    }

    public SignUnit[] createSoftKeySignUnits(SoftKey key, String reader, ProgressListener progress,
            PinDialogFactory dialogs, SignUnitStateListener stateListener, CertificateListener certListener)
            throws SignUnitException {
        throw new SignUnitException(false, "The card-reader stand-in holds no soft keys.");
    }
}
