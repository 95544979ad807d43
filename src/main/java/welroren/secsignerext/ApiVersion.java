package welroren.secsignerext;

/**
 * The versions of the REST API of the signature portal.
 */
public enum ApiVersion {
    /**
     * The only version; new links name it through current().
     */
    V1;

    /**
     * @return the version that new links name.
     */
    public static ApiVersion current() {
        return V1;
    }
}
