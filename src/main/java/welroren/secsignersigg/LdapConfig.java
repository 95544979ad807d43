package welroren.secsignersigg;

/**
 * A connection to the LDAP directory that users log in with.
 */
public interface LdapConfig {

    /**
     * A failed lookup is reported as a checked ProcessingException, which callers must handle.
     */
    boolean isAccountDisabled(String username) throws ProcessingException;

    void close();
}
