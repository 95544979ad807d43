package welroren.secsignerext;

/**
 * What the sign units ask of the application that opened them.
 */
public interface SignUnitEnvironment {
    SignerConfig getConfig();

    int getInt1();

    int getInt2();

    /**
     * Stops the sign units that the application opened.
     */
    void stopSignUnits();

    /**
     * Passes the event on to the sign units.
     */
    void forwardEvent(SignUnitEvent event);
}
