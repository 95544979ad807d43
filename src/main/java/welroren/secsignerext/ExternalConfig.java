package welroren.secsignerext;

/**
 * The settings of an org for its external users.
 */
public class ExternalConfig extends BusinessObject {
}
