package welroren.secsignerext;

/**
 * Named binary parts of a request.
 */
public interface PartContainer {

    /**
     * @return the part of the key, or null.
     */
    byte[] get(String key);
}
