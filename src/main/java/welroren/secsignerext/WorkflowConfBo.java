package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.stream.Collectors;

import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowSettings;

/**
 * The workflow configurations of the orgs, each with the org's named workflow settings; reached
 * through the config services. The configs read by {@link #getByOrgId} are kept in the
 * {@link OrgCache} until they are saved or refreshed.
 */
@Implementation
public class WorkflowConfBo extends BusinessLogic<WorkflowConf> {

    /**
     * @return a new default workflow configuration of the org, which switches no clean-up job on.
     */
    public static WorkflowConf findById(Long orgId) {
        WorkflowConf conf = new WorkflowConf();
        conf.setOrgId(orgId);
        conf.setDeleteFinishedWorkflowsAfter(0);
        conf.setDeleteUnfinishedWorkflowsAfter(0);
        conf.setDeleteAttachmentsAfter(0);
        conf.setDeleteLogsAfter(0);
        conf.setDeleteBlobDataAfter(0);
        conf.setDeleteContentDataAfter(0);
        conf.setDeleteFilesAfter(0);
        conf.setDeleteEntriesAfter(0);
        conf.setDeleteArchivedEntriesAfter(0);
        return conf;
    }

    /**
     * @return a copy of the org's config as kept in the cache, loaded on first use; the default
     * config when the org has none stored, null when a tenant has none (it inherits by its rights).
     */
    public WorkflowConf getByOrgId(Long orgId, Connection con) throws JobException, SQLException {
        WorkflowConf conf = (WorkflowConf) OrgCache.getInstance().get(orgId, WorkflowConfBo.class);
        if (conf == null) {
            conf = loadByOrgId(orgId, con);
            // A tenant without a stored config returns null before anything is cached, so every
            // call queries the database again.
            if (conf == null && OrgDao.isTenant(orgId, con)) return null;
            // Only a non-tenant org falls back to the default, which is then cached like a stored
            // config.
            if (conf == null) conf = withSettings(findById(orgId), orgId, con);
            OrgCache.getInstance().put(orgId, WorkflowConfBo.class, conf);
        }
        try {
            // Callers get a clone, never the cached instance itself.
            return (WorkflowConf) conf.clone();
        } catch (CloneNotSupportedException e) {
            throw new JobException("Cannot copy the workflow config of org " + orgId, e);
        }
    }

    /**
     * @return the config that the database holds for the org, or null.
     */
    public WorkflowConf loadByOrgId(Long orgId, Connection con) throws JobException, SQLException {
        // Only the first matching row is used; the result is null when the org has none.
        WorkflowConf conf = CollectionUtil.firstOrNull(findByPattern(orgPattern(orgId), con));
        return conf == null ? null : withSettings(conf, orgId, con);
    }

    private static WorkflowConf orgPattern(Long orgId) {
        WorkflowConf pattern = new WorkflowConf();
        pattern.setOrgId(orgId);
        return pattern;
    }

    private static WorkflowConf withSettings(WorkflowConf conf, Long orgId, Connection con) throws JobException, SQLException {
        conf.setProperties(DaoFactory.get(WorkflowSettingsBo.class).listByOrgId(orgId, con).stream()
                .filter(s -> s.getValue() != null)
                .collect(Collectors.toMap(WorkflowSettings::getName, WorkflowSettings::getValue, (a, b) -> b)));
        return conf;
    }

    /**
     * Stores the config as the org's, inserting it when the org has none, and drops the cached one.
     */
    public void save(WorkflowConf conf, Long orgId, Connection con) throws JobException, SQLException {
        // The org id is set before the write, so an inserted row belongs to that org.
        conf.setOrgId(orgId);
        try {
            // An update count of 0 means the org has no row yet, so the config is inserted.
            if (update(conf, orgPattern(orgId), con) == 0) insert(conf, con);
        } catch (ScheduleException e) {
            throw new JobException("Cannot save the workflow config of org " + orgId + ": " + e.getMessage(), e);
        }
        // The eviction follows the write, so the next getByOrgId reloads the stored config; if
        // saving throws, the cache keeps the previous one.
        OrgCache.getInstance().evict(orgId, WorkflowConfBo.class);
    }
}
