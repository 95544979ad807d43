package welroren.secsignerext;

/**
 * Stand-in for the messages of a card reader (card-reader driver layer). The virtual card needs none of it.
 */
public interface CardMessageListener {
}
