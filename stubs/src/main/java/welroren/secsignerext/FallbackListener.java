package welroren.secsignerext;

/**
 * Stand-in for the fallback of a card sign unit to another one (card-reader driver layer). The virtual card needs none of it.
 */
public interface FallbackListener {
}
