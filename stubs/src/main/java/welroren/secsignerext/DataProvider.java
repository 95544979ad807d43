package welroren.secsignerext;

/**
 * Stand-in for the data that a card applet is initialised with (card-reader driver layer). The virtual card needs none of it.
 */
public interface DataProvider {
}
