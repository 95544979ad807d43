package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.bo.SecSignID;
import welroren.secsignerext.*;

/**
 * The administration of the server: the administrator that the settings name ({@code admin.name}).
 */
public class Administration {

    private final MailSender hub;

    Administration(MailSender hub) {
        this.hub = hub;
    }

    /**
     * @return the administrator's SecSign ID, from the main database.
     * @throws JobException when there is no such SecSign ID.
     */
    public SecSignID getAdminAccount() throws SQLException, JobException {
        // Always the main database, whatever database the caller works on.
        ConnectionPool db = hub.getDatabase("main");
        Connection con = db.getConnection();
        try {
            // The name comes from the admin.name setting; the null and true arguments go to
            // findByUsername unchanged.
            return DaoFactory.get(SecSignIdDao.class).findByUsername(hub.getConfig().getAdminName(), null, true, con);
        } finally {
            // The connection goes back to the pool even when the lookup throws, including the
            // JobException for an unknown name.
            db.release(con);
        }
    }
}
