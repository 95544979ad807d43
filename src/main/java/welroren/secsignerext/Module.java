package welroren.secsignerext;

/**
 * This enumeration describes the assignment of classes to the specific modules they belong to. Functionally, modules
 * are used to check their dependencies according to a predefined dependency list.
 *
 */
public enum Module {

    /**
     * Module for the identity server
     */
    IDSERVER,

    /**
     * Module for the signature portal; it may depend on IDSERVER.
     */
    SIGNATURE_PORTAL,

    /**
     * Module for the portal; it may depend on IDSERVER.
     */
    PORTAL,;

}
