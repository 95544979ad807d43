package welroren.secsignerext;

/**
 * Stand-in for the authority that allows a card to sign (card-reader driver layer). The virtual card needs none of it.
 */
public interface SignAuthority {
}
