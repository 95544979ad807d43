package welroren.secsignerext;

/**
 * Stand-in for the watchdog of the server's card threads (card-reader driver layer). The virtual card needs none of it.
 */
public interface ServerThreadMonitor {
}
