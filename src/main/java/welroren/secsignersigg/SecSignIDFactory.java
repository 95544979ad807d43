package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.bo.SecSignID;
import welroren.secsignerext.*;

/**
 * The SecSign IDs as the portal part reads them: {@link SecSignIdDao}.
 */
public class SecSignIDFactory extends SecSignIdDao {

    public SecSignIDFactory(MailSender hub, BaseSession caller) {
    }

    /**
     * Looks the SecSign ID up as a user name within orgId; throwNotFound is passed through
     * unchanged.
     */
    public SecSignID findSecSignId(String secSignId, Long orgId, boolean throwNotFound, Connection con) throws JobException, SQLException {
        return findSecSignIdByUsername(secSignId, orgId, throwNotFound, con);
    }
}
