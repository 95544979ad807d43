package welroren.secsignerext;

/**
 * Stand-in for the PIN entry of a server card sign unit (card-reader driver layer). The virtual card needs none of it.
 */
public interface SignUnitUserInterface {
}
