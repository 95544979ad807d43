package welroren.secsignerext;

/**
 * A card refused a command.
 */
public class SmartCardException extends Exception {
}
