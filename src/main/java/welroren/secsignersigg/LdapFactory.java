package welroren.secsignersigg;

import java.sql.Connection;

/**
 * The LDAP directories that users log in with. This server configures none.
 */
public class LdapFactory {

    public LdapFactory(MailSender hub, BaseSession caller) {
    }

    /**
     * @throws ProcessingException always: there is no LDAP directory of the id.
     */
    public LdapConfig getConfig(String uuid, String realm, boolean connect, Connection con) throws ProcessingException {
        // Every id fails, whatever the realm or connect flag, so callers must treat the exception
        // as the normal outcome.
        throw new ProcessingException("No LDAP directory '" + uuid + "' is configured");
    }
}
