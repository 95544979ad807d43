package welroren.secsignerext;

/**
 * Keeps the card access numbers (CAN) of contactless cards by card serial number.
 */
public interface CardAccessNumberStore {
    String getCardAccessNumber(String cardSn);

    void deleteCardAccessNumber(String cardSn);
}
