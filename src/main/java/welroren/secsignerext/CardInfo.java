package welroren.secsignerext;

/**
 * The card that a sign unit opened.
 */
public interface CardInfo {
    CardTerminalInfo getTerminal();
}
