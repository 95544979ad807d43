package welroren.secsignerext;

/**
 * The access to a health-telematics connector through which card readers are reached.
 */
public interface Connector {
}
