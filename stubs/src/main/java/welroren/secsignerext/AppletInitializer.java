package welroren.secsignerext;

/**
 * Stand-in for the initialisation of a card applet (card-reader driver layer). The virtual card needs none of it.
 */
public interface AppletInitializer {
}
