package welroren.secsignerext;

import java.beans.PropertyVetoException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.util.Random;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;

import welroren.secsignersigg.SmartCardInsertionCertListener;

/**
 * Stand-in for the sign unit of a smart card in a card reader: it signs with the {@link VirtualCard}
 * that sits in the reader. It matches any request that needs no seal. Like a card engine it
 * announces the inserted card to the insertion listener, tells its state listener when the card is
 * unlocked or locked, asks the PIN again once the PIN clearance (signatures or minutes) is used up,
 * checks the card access number (CAN) of a contactless card before a signature and fetches the
 * attribute certificates of its signing certificate for each signature.
 */
public class CardSignUnit implements SignUnit {

    /**
     * The state changes that the unit tells its state listener.
     */
    enum State implements SignUnitEventCode {
        UNLOCKED, LOCKED
    }

    private final long id;

    private final SmartCardInsertionCertListener insertionListener;

    private VirtualCard card;

    private volatile boolean busy;

    private final Random random = new SecureRandom();

    private PinDialogFactory dialogs;

    private SignUnitStateListener stateListener;

    private CardAccessNumberStore cans;

    private AttributeCertProvider attributeCerts;

    private String can;

    private int clearanceMinutes;

    private int clearanceSignatures;

    private int signatures;

    private long unlockedAt;

    CardSignUnit(long id, SmartCardInsertionCertListener ecl) {
        this.id = id;
        this.insertionListener = ecl;
    }

    protected CardSignUnit(CertificateManager certManager, String certName, int id, int slotId, String nickName,
            CardType cardType, boolean forceFormating, int initSlots, int exportSlots, boolean adaptiveInitSlots,
            boolean caPin, SignUnitUserInterface userInterface, boolean allowSealOnlyPin, boolean allowUnicePin,
            boolean setPinOnInit, boolean allowComputeFreePins, RecoveryDispatcher recoveryDispatcher,
            ServerConfig config, DataProvider dp, SignAuthority sa, CardMessageListener ml,
            FallbackListener fallbackListener, AppletInitializer[] appletInitializers,
            SmartCardInsertionCertListener ecl, ServerThreadMonitor monitor, ServiceProviderInfo provider)
            throws SignUnitException {
        this(id, ecl);
    }

    /**
     * Takes the card that sits in the reader.
     */
    protected void connectReader(ConnectorCardReader reader, CardMessageListener ml, Object unused) throws Exception {
        insert(reader.getCard());
    }

    /**
     * Takes the card and announces its certificate (as decryption, authentication and signing
     * certificate) to the insertion listener, which may veto it.
     */
    void insert(VirtualCard card) throws Exception {
        this.card = card;
        Log.info(this + ": card inserted, certificate " + card.getCertificate().getSubjectX500Principal());
        byte[] cert = card.getCertificate().getEncoded();
        if (insertionListener != null) insertionListener.smartCardInsertedCert(cert, cert, cert);
    }

    /**
     * Gives the unit, whose card was opened with the PIN, what the card engine was given: the PIN
     * clearance, the dialogs, the listener and the stores; the CAN is that of the card, none for a
     * card with contacts.
     */
    void engage(String can, int clearanceMinutes, int clearanceSignatures, PinDialogFactory dialogs,
            SignUnitStateListener stateListener, CardAccessNumberStore cans, AttributeCertProvider attributeCerts)
            throws SignUnitException {
        this.can = can;
        this.clearanceMinutes = clearanceMinutes;
        this.clearanceSignatures = clearanceSignatures;
        this.dialogs = dialogs;
        this.stateListener = stateListener;
        this.cans = cans;
        this.attributeCerts = attributeCerts;
        unlocked();
    }

    private void unlocked() throws SignUnitException {
        signatures = 0;
        unlockedAt = System.currentTimeMillis();
        stateChanged(State.UNLOCKED);
    }

    private void stateChanged(State state) throws SignUnitException {
        Log.info(this + ": " + state);
        try {
            stateListener.onSignUnitStateChanged(this, getCardInfo(), state);
        } catch (PropertyVetoException e) {
            throw new SignUnitException(false, e.getMessage());
        }
    }

    /**
     * Before a signature: checks the CAN of a contactless card (a wrong one is deleted from the
     * store), asks the PIN again once the clearance is used up and fetches the attribute
     * certificates of the signing certificate.
     */
    private void prepareSignature() throws SignUnitException {
        String serialNumber = card().getCertificate().getSerialNumber().toString(16);
        if (can != null && !can.equals(cans.getCardAccessNumber(serialNumber))) {
            cans.deleteCardAccessNumber(serialNumber);
            throw new SignUnitException(false, "The card refused the card access number.");
        }
        if (clearanceSignatures > 0 && signatures >= clearanceSignatures
                || clearanceMinutes > 0 && System.currentTimeMillis() - unlockedAt >= clearanceMinutes * 60000L) {
            stateChanged(State.LOCKED);
            PinDialog pin = dialogs.createPinDialog(getSigningCert(), 6, 8, "PIN", false, false, false);
            pin.show();
            card().verifyPin(pin.getInput());
            unlocked();
        }
        for (AttributeCertificate cert : attributeCerts.getAttributeCertsFor(getSigningCert())) {
            Log.info(this + ": signs with the attribute certificate " + cert.getSerialNumber());
        }
        signatures++;
    }

    private VirtualCard card() throws SignUnitException {
        if (card == null) throw new SignUnitException(true, "No card in the reader.");
        return card;
    }

    @Override
    public boolean matches(Long signUnitId, Long userId, Long userGroupId, Boolean sealRequired,
            boolean pseudonymAllowed, Connection con) {
        return (signUnitId == null || signUnitId == id) && !Boolean.TRUE.equals(sealRequired);
    }

    @Override
    public byte[] sign(byte[] hash) throws SignUnitException {
        prepareSignature();
        try {
            return signWithAuthKey(new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256,
                    DERNull.INSTANCE), hash).getEncoded(), false);
        } catch (java.io.IOException e) {
            throw new SignUnitException(false, e.getMessage());
        }
    }

    @Override
    public byte[] signWithAuthKey(byte[] digestInfo, boolean template) throws SignUnitException {
        VirtualCard c = card();
        busy = true;
        try {
            return c.signDigestInfo(digestInfo);
        } catch (Exception e) {
            throw new SignUnitException(false, "The card could not sign: " + e.getMessage());
        } finally {
            busy = false;
        }
    }

    @Override
    public byte[] decrypt(byte[] encrypted, boolean template) throws SignUnitException {
        try {
            return card().decrypt(encrypted);
        } catch (SignUnitException e) {
            throw e;
        } catch (Exception e) {
            throw new SignUnitException(false, "The card could not decrypt: " + e.getMessage());
        }
    }

    @Override
    public Certificate getSigningCert() throws SignUnitException {
        return new Certificate(card().getCertificate());
    }

    @Override
    public Certificate getAuthCert() throws SignUnitException {
        return getSigningCert();
    }

    @Override
    public Certificate getDecryptCert() throws SignUnitException {
        return getSigningCert();
    }

    @Override
    public CardInfo getCardInfo() {
        return card == null ? null : () -> () -> VirtualCard.READER;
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
        return busy;
    }

    @Override
    public boolean isActive() {
        return busy;
    }

    @Override
    public void stop() {
    }

    @Override
    public void handleEvent(SignUnitEvent event) {
    }

    @Override
    public void close() {
        card = null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + id;
    }
}
