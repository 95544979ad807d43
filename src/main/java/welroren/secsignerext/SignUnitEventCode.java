package welroren.secsignerext;

/**
 * What happened to a sign unit, as told to its state listeners.
 */
public interface SignUnitEventCode {
}
