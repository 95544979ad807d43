package welroren.secsignerext;

/**
 * A card that is delivered with a transport PIN, which the user replaces before the first signature.
 */
public interface TransportPinCard extends CardInfo {
    boolean isTransportPinActive();

    /**
     * Both PINs are raw bytes; the old one is the current transport PIN.
     */
    void changeTransportPin(byte[] oldPin, byte[] newPin) throws SmartCardException;

    void replaceTransportPin() throws SmartCardException;
}
