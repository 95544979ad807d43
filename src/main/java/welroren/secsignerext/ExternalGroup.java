package welroren.secsignerext;

/**
 * A group of external users of an org.
 */
public class ExternalGroup extends BusinessObject {
}
