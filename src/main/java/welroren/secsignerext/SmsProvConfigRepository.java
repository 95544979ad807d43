package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.user.bo.SmsProvConfig;

/**
 * The SMS provider configurations; reached through the config services.
 */
@Implementation
public class SmsProvConfigRepository extends BusinessLogic<SmsProvConfig> {

    /**
     * @return the number of configurations of all orgs.
     */
    public Long count(Connection con) throws SQLException {
        // The total over all orgs decides whether SmsProvConfService imports the SMS settings from
        // properties.
        return count(null, con);
    }
}
