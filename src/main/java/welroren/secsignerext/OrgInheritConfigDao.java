package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import welroren.bo.OrgInheritConfig;

/**
 * The inheritance settings of the orgs: one rights row per org and config type, and the rows
 * that hand single fields on.
 */
public class OrgInheritConfigDao extends BusinessLogic<OrgInheritConfig> {

    public Set<OrgInheritConfig> findAllByOrgId(Long orgId, Connection con) throws SQLException {
        OrgInheritConfig pattern = new OrgInheritConfig();
        pattern.setOrgId(orgId);
        return new HashSet<>(findByPattern(pattern, con));
    }

    /**
     * @return the rights row of the org for the type, or null.
     */
    public OrgInheritConfig findByOrgIdAndType(Long orgId, ConfigType type, Connection con) throws SQLException, JobException {
        // The rights row is the one without a dataproc. When several exist, the first one found
        // wins.
        return rows(orgId, type, con).stream().filter(c -> c.getDataproc() == null).findFirst().orElse(null);
    }

    /**
     * @return the rows of the org for the type that hand a field on.
     */
    public List<OrgInheritConfig> listByOrgIdAndType(Long orgId, ConfigType type, Connection con) throws SQLException {
        // Each of these rows names one field to hand on through its dataproc (see
        // OrgInheritanceService.inheritValue).
        return rows(orgId, type, con).stream().filter(c -> c.getDataproc() != null).collect(Collectors.toList());
    }

    private List<OrgInheritConfig> rows(Long orgId, ConfigType type, Connection con) throws SQLException {
        OrgInheritConfig pattern = new OrgInheritConfig();
        pattern.setOrgId(orgId);
        // Matching the config name as well keeps rows of other types out.
        pattern.setConfigName(type.getLabel());
        return findByPattern(pattern, con);
    }

    /**
     * Sets the read and write rights and the modifiable flag of the org's rights row of the type.
     */
    public void updateValues(Long orgId, ConfigType type, boolean read, boolean write, boolean modifiable, Connection con)
            throws SQLException, JobException {
        // A rights row must already exist. Without one, row is null and the calls below throw
        // NullPointerException; updateTenantConfig checks this first.
        OrgInheritConfig row = findByOrgIdAndType(orgId, type, con);
        // Only the MODIFIABLE bit changes. INHERITED, OWN_CONFIG and any other bits keep their
        // values.
        row.setInheritMode(modifiable ? mode(row) | ConfigRights.MODIFIABLE : mode(row) & ~ConfigRights.MODIFIABLE);
        row.setPageScheme(read);
        row.setDevFlag(write);
        try {
            update(row, con);
        } catch (ScheduleException e) {
            throw new JobException(e.getMessage(), e);
        }
    }

    /**
     * Inserts the rights row of the org for the type: inherited, and modifiable as given.
     */
    public void insertValues(Long orgId, ConfigType type, boolean read, boolean write, boolean modifiable, Connection con)
            throws SQLException, JobException {
        OrgInheritConfig row = new OrgInheritConfig();
        row.setOrgId(orgId);
        row.setConfigName(type.getLabel());
        // A new row always has INHERITED set and never OWN_CONFIG.
        row.setInheritMode(ConfigRights.INHERITED | (modifiable ? ConfigRights.MODIFIABLE : 0));
        row.setPageScheme(read);
        row.setDevFlag(write);
        try {
            insert(row, con);
        } catch (ScheduleException e) {
            throw new JobException(e.getMessage(), e);
        }
    }

    /**
     * Writes the row by its id.
     */
    public void update(OrgInheritConfig row, Connection con) throws ScheduleException, SQLException, JobException {
        OrgInheritConfig where = new OrgInheritConfig();
        where.setId(row.getId());
        update(row, where, con);
    }

    /**
     * Marks that the tenant has its own copy of the type's config: drops its field rows and sets
     * the own-config flag on its rights row, which starts from the parent's row when it has none.
     */
    public void resetInheritance(Long tenantId, ConfigType type, Connection con) throws SQLException, JobException {
        // Field rows are deleted first, so the tenant no longer takes single fields from its
        // parent.
        for (OrgInheritConfig field : listByOrgIdAndType(tenantId, type, con)) delete(field, con);
        OrgInheritConfig row = findByOrgIdAndType(tenantId, type, con);
        try {
            if (row != null) {
                // OR keeps the other bits, and setting OWN_CONFIG a second time changes nothing.
                row.setInheritMode(mode(row) | ConfigRights.OWN_CONFIG);
                update(row, con);
                return;
            }
            OrgInheritConfig parentRow = findByOrgIdAndType(OrgDao.findParentId(tenantId, con), type, con);
            row = parentRow != null ? parentRow : new OrgInheritConfig();
            // The parent's loaded row object is reused, read and write flags included. Clearing
            // the id makes the insert add a new row instead of touching the parent's.
            row.setId(null);
            row.setOrgId(tenantId);
            row.setConfigName(type.getLabel());
            // Without a parent row, the tenant starts as inherited and modifiable.
            row.setInheritMode((parentRow != null ? mode(parentRow) : ConfigRights.INHERITED | ConfigRights.MODIFIABLE)
                    | ConfigRights.OWN_CONFIG);
            insert(row, con);
        } catch (ScheduleException e) {
            throw new JobException(e.getMessage(), e);
        }
    }

    private static long mode(OrgInheritConfig row) {
        // A null inherit mode counts as no flags set.
        return row.getInheritMode() == null ? 0 : row.getInheritMode();
    }
}
