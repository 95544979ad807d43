package welroren.secsignersigg;

/**
 * The constants of the signing client, shared by implementing this interface.
 */
public interface SecSignerConstants {
}
