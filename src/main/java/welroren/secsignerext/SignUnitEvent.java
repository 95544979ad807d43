package welroren.secsignerext;

/**
 * An event that the environment forwards to the sign units.
 */
public interface SignUnitEvent {
}
