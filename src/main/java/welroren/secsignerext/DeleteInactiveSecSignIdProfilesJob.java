/*
 * Defines a scheduled task that removes profile data of inactive users. One path works per user
 * and is gated on that user's configured period; the other works per schedule and hands the work
 * to SecSignIdProfileCleaner.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.OrgSchedule;
import welroren.user.bo.UserConfig;

public class DeleteInactiveSecSignIdProfilesJob extends AbstractSecSignerTask {

	public DeleteInactiveSecSignIdProfilesJob() {
		// The first argument is a fully qualified method name held as a plain string, so the
		// compiler never checks it against the real method.
		super("welroren.mobile.bl.SecSignIDUseBL.deleteProfileOfInactiveSecSignIDUsers",
				"Delete profile data of inactive SecSign ID users");
	}

	@Override
	protected boolean isApplicable(ServerContext context) {
		// Returns true whatever the configuration holds, so the per-user period alone decides
		// whether work is done.
		return true;
	}

	@Override
	protected void runForUser(Long userId, JobRunContext jobRunContext, ServerContext context, Connection db)
			throws JobException, SQLException, ServiceException {

		UserConfig cfg = getUserConfig(userId, context);

		// the feature counts as enabled for this user if a positive inactivity period is configured
		boolean enabled = cfg.getDelProfileAftrIna() != null && cfg.getDelProfileAftrIna().intValue() > 0;
		runForUserIfEnabled(enabled, userId, jobRunContext, db);
	}

	@Override
	protected void runForSchedule(OrgSchedule schedule, ServerContext context, Connection db)
			throws JobException, SQLException, ScheduleException, ServiceException {
		SecSignIdProfileCleaner cleaner = new SecSignIdProfileCleaner(context, null);
		// No enabled check precedes this call, so every schedule passed in reaches the cleaner.
		cleaner.run(schedule, db);
	}

}
