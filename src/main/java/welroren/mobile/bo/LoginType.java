package welroren.mobile.bo;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.secsignerext.BusinessLogic;
import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.ConfigRuntimeException;
import welroren.secsignerext.ConnectionPool;
import welroren.secsignerext.JobException;
import welroren.secsignerext.ServerContext;

/**
 * A way to log in that the server supports: one row of the main database per login type id.
 */
public class LoginType extends BusinessObject {

    /**
     * @return whether the main database holds the login type.
     */
    public static boolean isSupported(int id) {
        ConnectionPool db = ServerContext.getInstance().getDatabase("main");
        try {
            Connection con = db.getConnection();
            try {
                // A found row means the login type is supported, and a missing one means it is
                // not.
                return new BusinessLogic<>(LoginType.class).findById((long) id, con) != null;
            } finally {
                // The connection goes back to the pool even when the lookup throws.
                db.release(con);
            }
        } catch (SQLException | JobException e) {
            // Lookup failures surface as an unchecked exception rather than as false.
            throw new ConfigRuntimeException("Cannot look up login type " + id + ": " + e.getMessage(), e);
        }
    }
}
