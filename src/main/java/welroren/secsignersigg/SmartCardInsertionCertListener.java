package welroren.secsignersigg;

import java.beans.PropertyVetoException;

/**
 * Is told the certificates of a smart card that was inserted; may veto the card.
 */
public interface SmartCardInsertionCertListener {

    /**
     * Throwing PropertyVetoException refuses the inserted card.
     */
    void smartCardInsertedCert(byte[] decryptCert, byte[] authCert, byte[] signerCert) throws PropertyVetoException;
}
