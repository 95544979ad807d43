package welroren.secsignerext;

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
 * that sits in the reader. It matches any request that needs no seal.
 */
public class CardSignUnit implements SignUnit {

    private final long id;

    private VirtualCard card;

    private volatile boolean busy;

    private final Random random = new SecureRandom();

    CardSignUnit(long id, VirtualCard card) {
        this.id = id;
        this.card = card;
    }

    protected CardSignUnit(CertificateManager certManager, String certName, int id, int slotId, String nickName,
            CardType cardType, boolean forceFormating, int initSlots, int exportSlots, boolean adaptiveInitSlots,
            boolean caPin, SignUnitUserInterface userInterface, boolean allowSealOnlyPin, boolean allowUnicePin,
            boolean setPinOnInit, boolean allowComputeFreePins, RecoveryDispatcher recoveryDispatcher,
            ServerConfig config, DataProvider dp, SignAuthority sa, CardMessageListener ml,
            FallbackListener fallbackListener, AppletInitializer[] appletInitializers,
            SmartCardInsertionCertListener ecl, ServerThreadMonitor monitor, ServiceProviderInfo provider)
            throws SignUnitException {
        this(id, null);
    }

    /**
     * Takes the card that sits in the reader.
     */
    protected void connectReader(ConnectorCardReader reader, CardMessageListener ml, Object unused) throws Exception {
        card = reader.getCard();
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
        return "card sign unit " + id;
    }
}
