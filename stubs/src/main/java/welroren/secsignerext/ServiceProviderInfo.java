package welroren.secsignerext;

/**
 * Stand-in for the provider that a card sign unit signs for (card-reader driver layer). The virtual card needs none of it.
 */
public interface ServiceProviderInfo {
}
