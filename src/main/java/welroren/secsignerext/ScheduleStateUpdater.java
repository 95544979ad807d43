/*
 * Starts or stops an organization's recurring cleanup schedules so they match its user or workflow
 * configuration. Each updateSchedules overload looks up the schedule of each relevant job by job
 * name and org ID on the caller's connection. It skips jobs that have no schedule for that org,
 * starts a schedule when its governing config value is positive, and stops it otherwise. After
 * handling every job, each overload notifies AbstractSecSignerTask with the org ID and the
 * injected settings. The only field is the injected settings, and the schedule DAO is fetched
 * again on every call.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgSchedule;
import welroren.user.bo.UserConfig;
import welroren.workflow.bo.WorkflowConf;

/**
 * Service for handling job schedules based on the user or workflow config objects.
 */
@Service(module = Module.IDSERVER, scope = ScopeType.STATELESS)
public class ScheduleStateUpdater {

    /**
     * The application settings.
     */
    @Inject
    private ServerContext settings;

    /**
     * @return the dao for the organization schedules.
     */
    private final JobRunContext getScheduleDao() {
        // Resolves the DAO through DaoFactory on each call instead of keeping it in a field.
        return DaoFactory.get(JobRunContext.class);
    }

    /**
     * Stop, start or update the schedules, which depend on the config object.
     *
     * @param userConfig the user config  based on which to start or stop schedules.
     * @param con        the open and authorized connection.
     */
    public void updateSchedules(@NotNull final UserConfig userConfig, final Connection con)
            throws JobException, SQLException {
        // A missing config or org ID fails here with NullPointerException before any schedule is
        // read, while the workflow overload reports the same cases as JobException.
        Objects.requireNonNull(userConfig, "Cannot check whether schedules must be started or stopped. UserConfig is null.");
        Objects.requireNonNull(userConfig.getOrgId(), "Cannot check whether schedules must be started or stopped. OrgId is null.");
        Long id = userConfig.getOrgId();

        // The same DAO and connection are used for every find, start and stop below, so all
        // changes go through the caller's connection.
        JobRunContext scheduleDao = getScheduleDao();
        //Check SecSignID deletion
        OrgSchedule jobTrigger = scheduleDao.findSchedule(
                new DeleteInactiveSecSignIdProfilesJob().getJobName(), id, con);
        // A null result means this org has no schedule for the job, so nothing is started or
        // stopped for it; every job block below follows this pattern.
        if (jobTrigger != null) {
            // A null or non-positive value stops the job: for example, a getDelProfileAftrIna() of
            // 30 starts the schedule, while 0 or null stops it.
            if ((userConfig.getDelProfileAftrIna() != null) &&
                    (userConfig.getDelProfileAftrIna() > 0)) {
                scheduleDao.startSchedule(jobTrigger.getScheduleName(), id, con);
            } else {
                scheduleDao.stopSchedule(jobTrigger.getScheduleName(), id, con);
            }
        }

        //Check external User data deletion
        jobTrigger = scheduleDao
                .findSchedule(new DeleteExternalUserDataJob().getJobName(), id, con);
        if (jobTrigger != null) {
            // External user data deletion follows the same rule, driven only by
            // getDelExtUserAftrIna().
            if ((userConfig.getDelExtUserAftrIna() != null) &&
                    (userConfig.getDelExtUserAftrIna() > 0)) {
                scheduleDao.startSchedule(jobTrigger.getScheduleName(), id, con);
            } else {
                scheduleDao.stopSchedule(jobTrigger.getScheduleName(), id, con);
            }
        }

        //Check user lock state
        jobTrigger = scheduleDao.findSchedule(
                new LockInactiveUsersJob().getJobName(), id, con);
        // Locking inactive users runs only while getLockAfterInactive() is a positive number.
        if (jobTrigger != null) {
            if ((userConfig.getLockAfterInactive() != null) &&
                    (userConfig.getLockAfterInactive() > 0)) {
                scheduleDao.startSchedule(jobTrigger.getScheduleName(), id, con);
            } else {
                scheduleDao.stopSchedule(jobTrigger.getScheduleName(), id, con);
            }
        }

        //Check delete usage history
        jobTrigger = scheduleDao.findSchedule(
                new DeleteOldUsageHistoryJob().getJobName(), id, con);
        // Usage history and transaction history are checked separately, so one can run while the
        // other is stopped.
        if (jobTrigger != null) {
            if ((userConfig.getDltUsageHistOlder() != null) &&
                    (userConfig.getDltUsageHistOlder() > 0)) {
                scheduleDao.startSchedule(jobTrigger.getScheduleName(), id, con);
            } else {
                scheduleDao.stopSchedule(jobTrigger.getScheduleName(), id, con);
            }
        }

        //Check delete transaction history
        jobTrigger = scheduleDao.findSchedule(
                new DeleteOldTransactionHistoryJob().getJobName(), id, con);
        if (jobTrigger != null) {
            if ((userConfig.getDltTransHistOlder() != null) &&
                    (userConfig.getDltTransHistOlder() > 0)) {
                scheduleDao.startSchedule(jobTrigger.getScheduleName(), id, con);
            } else {
                scheduleDao.stopSchedule(jobTrigger.getScheduleName(), id, con);
            }
        }

        // This runs after all five checks, so the task layer is notified once per call, even when
        // no schedule was found for any job.
        AbstractSecSignerTask.onSchedulesChanged(id, this.settings);
    }

    /**
     * Stop, start or update the schedules, which depend on the config object.
     *
     * @param workflowConf the workflow config based on which to start or stop schedules.
     * @param con          the open and authorized connection.
     */
    public void updateSchedules(final WorkflowConf workflowConf, final Connection con)
            throws JobException, SQLException {
        // Here a null config or org ID is reported as the checked JobException, before any DAO
        // call is made.
        if (workflowConf == null) {
            throw new JobException("Cannot check whether schedules must be started or stopped. WorkflowConfig is null.");
        } else if (workflowConf.getOrgId() == null) {
            throw new JobException("Cannot check whether schedules must be started or stopped. OrgId is null.");
        }
        Long id = workflowConf.getOrgId();

        JobRunContext scheduleDao = getScheduleDao();
        //Check workflow deletion
        OrgSchedule jobTrigger = scheduleDao.findSchedule(
                new DeleteOldWorkflowsJob().getJobName(), id, con);
        if (jobTrigger != null) {
            // Either retention setting being positive keeps the job running. For example, finished
            // 0 and unfinished 14 still starts it, and the job stops only when both are 0 or
            // below.
            if (workflowConf.getDeleteFinishedWorkflowsAfter() > 0
                    || workflowConf.getDeleteUnfinishedWorkflowsAfter() > 0) {
                scheduleDao.startSchedule(jobTrigger.getScheduleName(), id, con);
            } else {
                scheduleDao.stopSchedule(jobTrigger.getScheduleName(), id, con);
            }
        }

        //Check workflow attachments deletion
        jobTrigger = scheduleDao.findSchedule(
                new DeleteOldWorkflowAttachmentsJob().getJobName(), id, con);
        if (jobTrigger != null) {
            // Attachment deletion depends on a single setting, so a positive
            // getDeleteAttachmentsAfter() alone decides whether the job starts.
            if (workflowConf.getDeleteAttachmentsAfter() > 0) {
                scheduleDao.startSchedule(jobTrigger.getScheduleName(), id, con);
            } else {
                scheduleDao.stopSchedule(jobTrigger.getScheduleName(), id, con);
            }
        }

        //Check workflow log deletion
        jobTrigger = scheduleDao.findSchedule(
                new DeleteOldWorkflowLogsJob().getJobName(), id, con);
        if (jobTrigger != null) {
            if (workflowConf.getDeleteLogsAfter() > 0) {
                scheduleDao.startSchedule(jobTrigger.getScheduleName(), id, con);
            } else {
                scheduleDao.stopSchedule(jobTrigger.getScheduleName(), id, con);
            }
        }

        //Check deletion of old blob data
        jobTrigger = scheduleDao.findSchedule(
                new DeleteOldWorkflowDataJob().getJobName(), id, con);
        if (jobTrigger != null) {
            // Blob and content retention share one job. Each value is null-checked before the
            // comparison, and the schedule stops only when neither is a positive number.
            if ((workflowConf.getDeleteBlobDataAfter() != null && workflowConf.getDeleteBlobDataAfter() > 0)
                    || (workflowConf.getDeleteContentDataAfter() != null && workflowConf.getDeleteContentDataAfter() > 0)) {
                scheduleDao.startSchedule(jobTrigger.getScheduleName(), id, con);
            } else {
                scheduleDao.stopSchedule(jobTrigger.getScheduleName(), id, con);
            }
        }

        //Check deletion of old files
        jobTrigger = scheduleDao.findSchedule(
                new DeleteOldWorkflowFilesJob().getJobName(), id, con);
        if (jobTrigger != null) {
            // A null files setting counts the same as 0 and stops the schedule.
            if (workflowConf.getDeleteFilesAfter() != null && workflowConf.getDeleteFilesAfter() > 0) {
                scheduleDao.startSchedule(jobTrigger.getScheduleName(), id, con);
            } else {
                scheduleDao.stopSchedule(jobTrigger.getScheduleName(), id, con);
            }
        }

        //Check deletion of old entries
        jobTrigger = scheduleDao.findSchedule(
                new DeleteOldWorkflowEntriesJob().getJobName(), id, con);
        if (jobTrigger != null) {
            // Live and archived entry retention share one job, which starts when either is
            // positive. For example, entries null and archived 90 starts it.
            if ((workflowConf.getDeleteEntriesAfter() != null && workflowConf.getDeleteEntriesAfter() > 0)
                    || (workflowConf.getDeleteArchivedEntriesAfter() != null && workflowConf.getDeleteArchivedEntriesAfter() > 0)) {
                scheduleDao.startSchedule(jobTrigger.getScheduleName(), id, con);
            } else {
                scheduleDao.stopSchedule(jobTrigger.getScheduleName(), id, con);
            }
        }

        //Check deactivation of signature images
        jobTrigger = scheduleDao.findSchedule(
                new DeactivateFixedSignatureImagesJob().getJobName(), id, con);
        if (jobTrigger != null) {
            // All three conditions must hold: the feature flag is on and both day counts are above
            // zero. For example, 30 activation days with 0 reminder days stops the schedule.
            if (workflowConf.getBooleanProperty("fixed_signature_image_enabled")
                    && workflowConf.getIntProperty("fixed_signature_images_activated_from_days") > 0
                    && workflowConf.getIntProperty("fixed_signature_images_activated_from_days_reminder") > 0) {
                scheduleDao.startSchedule(jobTrigger.getScheduleName(), id, con);
            } else {
                scheduleDao.stopSchedule(jobTrigger.getScheduleName(), id, con);
            }
        }

        // As in the user overload, the task layer is notified once after all seven workflow jobs
        // have been handled.
        AbstractSecSignerTask.onSchedulesChanged(id, this.settings);
    }
}
