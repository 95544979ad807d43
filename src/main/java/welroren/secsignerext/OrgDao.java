package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.Org;

/**
 * The orgs and their tenants.
 */
public class OrgDao extends BusinessLogic<Org> {

    /**
     * @return whether the org is a tenant (has a parent org); an unknown org is none.
     */
    public static boolean isTenant(Long orgId, Connection con) {
        // An unknown org counts as no tenant, so callers treat it like a top-level org.
        return findParentId(orgId, con) != null;
    }

    /**
     * @return the id of the org's parent, or null for a top-level or unknown org.
     */
    public static Long findParentId(Long orgId, Connection con) {
        try {
            Org org = DaoFactory.get(OrgDao.class).findById(orgId, con);
            return org == null ? null : org.getParentId();
        } catch (SQLException | JobException e) {
            // Checked errors become the unchecked ConfigRuntimeException, so isTenant can be
            // called where no checked exceptions are declared.
            throw new ConfigRuntimeException("Cannot load the org " + orgId + ": " + e.getMessage(), e);
        }
    }
}
