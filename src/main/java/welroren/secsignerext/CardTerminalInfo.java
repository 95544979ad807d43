package welroren.secsignerext;

/**
 * The card reader that a card sits in.
 */
public interface CardTerminalInfo {
    String getReaderName();
}
