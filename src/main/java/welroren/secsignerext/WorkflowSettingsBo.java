package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WorkflowSettings;

/**
 * The named workflow settings of the orgs.
 */
public class WorkflowSettingsBo extends BusinessLogic<WorkflowSettings> {

    public List<WorkflowSettings> listByOrgId(Long orgId, Connection con) throws JobException, SQLException {
        // With a null name, the pattern matches on the org alone, so every setting of the org is
        // listed.
        return findByPattern(pattern(null, orgId), con);
    }

    /**
     * @return the value of the org's setting, or null.
     */
    public String getValue(String name, Long orgId, Connection con) throws JobException, SQLException {
        // When several settings match, the first one found is used.
        WorkflowSettings setting = CollectionUtil.firstOrNull(findByPattern(pattern(name, orgId), con));
        return setting == null ? null : setting.getValue();
    }

    /**
     * Sets the value of the org's setting, inserting the setting when the org has none of that name.
     */
    public void setValue(String name, String value, Long orgId, Connection con) throws JobException, SQLException {
        WorkflowSettings values = new WorkflowSettings();
        values.setValue(value);
        // Names value as a null attribute, so that a null value is meant to be written by the
        // update as well.
        values.setNullAttributes(new String[] {"value"});
        try {
            // Zero updated rows means the org has no setting of that name, so one is inserted.
            // Update and insert are two separate steps.
            if (update(values, pattern(name, orgId), con) == 0) {
                WorkflowSettings setting = pattern(name, orgId);
                setting.setValue(value);
                insert(setting, con);
            }
        } catch (ScheduleException e) {
            // A ScheduleException from the update or the insert is rethrown as a JobException to
            // fit the declared exceptions.
            throw new JobException(e.getMessage(), e);
        }
    }

    /**
     * Builds the match pattern for name and org. setValue also uses it as the row to insert.
     */
    private static WorkflowSettings pattern(String name, Long orgId) {
        WorkflowSettings setting = new WorkflowSettings();
        setting.setName(name);
        setting.setOrgId(orgId);
        return setting;
    }
}
