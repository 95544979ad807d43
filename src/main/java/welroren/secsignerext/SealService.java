package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.secpki.bo.SoftSignUnit;

/**
 * The local seals of the orgs: the soft sign units that an org owns.
 */
public class SealService {

    /**
     * @return the org's soft sign units, from the main database.
     */
    public List<SoftSignUnit> listSeals(Long orgId) throws SQLException, JobException, ServiceException {
        ConnectionPool db = ServerContext.getInstance().getDatabase("main");
        // The pooled connection must go back through release, which the finally block does even
        // when the lookup throws.
        Connection con = db.getConnection();
        try {
            SoftSignUnit pattern = new SoftSignUnit();
            pattern.setOrgId(orgId);
            return BusinessLogicFactory.<SoftSignUnitRepository>get(SoftSignUnit.class).findByPattern(pattern, con);
        } finally {
            db.release(con);
        }
    }
}
