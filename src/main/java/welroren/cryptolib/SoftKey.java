package welroren.cryptolib;

/**
 * A software key that stands in for a smart card.
 */
public class SoftKey {
}
