package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.OrgSchedule;
import welroren.user.bo.UserConfig;

/**
 * A job for cleaning up an external users data after it became inactive.
 */
public class DeleteExternalUserDataJob extends AbstractSecSignerTask {

	/**
	 * The first argument is the fully qualified business-logic operation this job stands for, and
	 * the second is its human-readable title.
	 */
	public DeleteExternalUserDataJob() {
		super("welroren.user.bl.ExternalUserBL.deleteExternalUserDataAfterInactivity",
				"Delete external user data after inactivity");
	}

	/**
	 * The job is only offered when the server configuration enables deletion of external user
	 * data.
	 */
	@Override
	protected boolean isApplicable(ServerContext context) {
		return context.getConfig().isExternalUserDataDeletionEnabled();
	}

	/**
	 * Runs for one user and decides per user from that user's configuration, not from the server
	 * switch checked in isApplicable.
	 */
	@Override
	protected void runForUser(Long userId, JobRunContext jobRunContext, ServerContext context, Connection db)
			throws JobException, SQLException, ServiceException {

		UserConfig cfg = getUserConfig(userId, context);

		// the feature counts as enabled for this user if a positive inactivity period is configured
		boolean enabled = cfg.getDelExtUserAftrIna() != null && cfg.getDelExtUserAftrIna().intValue() > 0;
		// A missing value and a value of zero or less both count as disabled. For example, null, 0
		// and -5 disable the deletion, while 30 enables it.
		runForUserIfEnabled(enabled, userId, jobRunContext, db);
	}

	/**
	 * Schedule runs consult the cleaner's own enabled check before touching the database, so a
	 * disabled cleaner does nothing for the schedule.
	 */
	@Override
	protected void runForSchedule(OrgSchedule schedule, ServerContext context, Connection db)
			throws JobException, SQLException, ScheduleException, ServiceException {
		// The cleaner gets no repository here, only the server context.
		ExternalUserDataCleaner cleaner = new ExternalUserDataCleaner(context, null);
		if (cleaner.isEnabled()) {
			cleaner.run(schedule, db);
		}
	}
}
