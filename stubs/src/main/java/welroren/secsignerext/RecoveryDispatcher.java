package welroren.secsignerext;

/**
 * Stand-in for the recovery of a card that failed (card-reader driver layer). The virtual card needs none of it.
 */
public interface RecoveryDispatcher {
}
