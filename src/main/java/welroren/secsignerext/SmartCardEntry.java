package welroren.secsignerext;

/**
 * A smart card that a connector offers.
 */
public interface SmartCardEntry {
}
