package welroren.secsignerext;

/**
 * Stand-in for the kind of a smart card (its applets and key slots) (card-reader driver layer). The virtual card needs none of it.
 */
public interface CardType {
}
