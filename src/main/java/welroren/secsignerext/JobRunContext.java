package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.bo.OrgSchedule;

/**
 * The schedules of the jobs per org (table OrgSchedule): finds, starts and stops them. A job's run
 * for one user finds the job's schedule through it.
 */
public class JobRunContext extends BusinessLogic<OrgSchedule> {

    public JobRunContext() {
        super(OrgSchedule.class);
    }

    /**
     * @return the org's schedule of the job, or null when the org has none.
     */
    public OrgSchedule findSchedule(String jobName, Long orgId, Connection con) throws SQLException {
        OrgSchedule pattern = new OrgSchedule();
        pattern.setJobName(jobName);
        pattern.setOrgId(orgId);
        List<OrgSchedule> found = findByPattern(pattern, con);
        // With several matches, the first returned row is used.
        return found.isEmpty() ? null : found.get(0);
    }

    public void startSchedule(String scheduleName, Long orgId, Connection con) throws JobException, SQLException {
        setStarted(scheduleName, orgId, true, con);
    }

    public void stopSchedule(String scheduleName, Long orgId, Connection con) throws JobException, SQLException {
        setStarted(scheduleName, orgId, false, con);
    }

    /**
     * Updates every row with this schedule name in the org, not just one.
     */
    private void setStarted(String scheduleName, Long orgId, boolean started, Connection con) throws JobException, SQLException {
        OrgSchedule values = new OrgSchedule();
        values.setStarted(started);
        OrgSchedule where = new OrgSchedule();
        where.setScheduleName(scheduleName);
        where.setOrgId(orgId);
        try {
            update(values, where, con);
        } catch (ScheduleException e) {
            // The error code becomes 0; the original is kept as the cause.
            throw new JobException(e.getMessage(), e);
        }
        Log.debug("Schedule " + scheduleName + " of org " + orgId + (started ? " started" : " stopped"));
    }
}
