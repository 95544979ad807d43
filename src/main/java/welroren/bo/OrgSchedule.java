package welroren.bo;

import java.util.Date;

import welroren.secsignerext.BusinessObject;

/**
 * The schedule of one job for one org. While it is started, the scheduler runs the job for the
 * org every {@code intervalSeconds}.
 */
public class OrgSchedule extends BusinessObject {

    private Long orgId;

    /**
     * The name of the job (its business-logic operation).
     */
    private String jobName;

    private String scheduleName;

    private Boolean started;

    /**
     * Seconds between two runs while the schedule is started. For example, 3600 runs the job once
     * an hour. There is no setter for it in this class.
     */
    private Long intervalSeconds;

    /**
     * When the job last ran for this schedule; null when it never ran.
     */
    private Date lastRun;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public String getScheduleName() {
        return scheduleName;
    }

    public void setScheduleName(String scheduleName) {
        this.scheduleName = scheduleName;
    }

    public Boolean getStarted() {
        return started;
    }

    public void setStarted(Boolean started) {
        this.started = started;
    }

    public Long getIntervalSeconds() {
        return intervalSeconds;
    }

    /**
     * Null until the job first runs, so callers that compare it with the interval must handle
     * null.
     */
    public Date getLastRun() {
        return lastRun;
    }

    public void setLastRun(Date lastRun) {
        this.lastRun = lastRun;
    }
}
