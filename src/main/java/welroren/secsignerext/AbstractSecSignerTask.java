package welroren.secsignerext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import welroren.bo.OrgSchedule;
import welroren.user.bo.UserConfig;
import welroren.user.bo.UserId;

/**
 * Base of the scheduled jobs. A job is named by the business-logic operation it stands for. The
 * {@link JobScheduler} offers the jobs that are applicable on the server and runs each started
 * schedule of an org ({@link OrgSchedule}) through {@link #runForSchedule}.
 */
public abstract class AbstractSecSignerTask {

	/**
	 * The business-logic operation this job stands for; the schedules name the job by it.
	 */
	private final String jobName;

	/**
	 * The human-readable title.
	 */
	private final String title;

	protected AbstractSecSignerTask(String jobName, String title) {
		this.jobName = jobName;
		this.title = title;
	}

	public String getJobName() {
		return jobName;
	}

	/**
	 * @return whether the job is offered on this server; a job whose work is not in this code is
	 *         not.
	 */
	protected boolean isApplicable(ServerContext context) {
		// Off by default; a subclass that does work returns true here.
		return false;
	}

	/**
	 * Runs the job for one user.
	 */
	protected void runForUser(Long userId, JobRunContext jobRunContext, ServerContext context, Connection db)
			throws JobException, SQLException, ServiceException {
		// A job run per user overrides this; otherwise any run for a user fails.
		throw new JobException("The job " + this + " has no work for a user.");
	}

	/**
	 * Runs the job for the org of a started schedule.
	 */
	protected void runForSchedule(OrgSchedule schedule, ServerContext context, Connection db)
			throws JobException, SQLException, ScheduleException, ServiceException {
		// Wrapped into a JobException when the run comes through runForUserIfEnabled.
		throw new ScheduleException("The job " + this + " has no work for a schedule.");
	}

	/**
	 * @return the user configuration of the user's org.
	 */
	protected UserConfig getUserConfig(Long userId, ServerContext context) throws JobException, SQLException {
		// This borrows its own connection from the main pool and always gives it back, also when
		// the user is unknown.
		ConnectionPool pool = context.getDatabase("main");
		Connection con = pool.getConnection();
		try {
			return findUserConfig(findOrgId(userId, con), con);
		} finally {
			pool.release(con);
		}
	}

	/**
	 * Runs the job now for the user's org, through the org's schedule of the job, when the user's
	 * configuration enables it.
	 */
	protected void runForUserIfEnabled(boolean enabled, Long userId, JobRunContext jobRunContext, Connection db)
			throws JobException, SQLException, ServiceException {
		if (!enabled) {
			Log.debug("The job " + this + " is not enabled for user " + userId + ".");
			return;
		}
		// This uses the caller's connection, unlike getUserConfig. The user's org decides which
		// schedule runs.
		Long orgId = findOrgId(userId, db);
		OrgSchedule schedule = jobRunContext.findSchedule(jobName, orgId, db);
		if (schedule == null) {
			Log.info("The job " + this + " has no schedule for org " + orgId + " of user " + userId + ".");
			return;
		}
		try {
			// The job runs with the current server context, not with one passed by the caller.
			runForSchedule(schedule, ServerContext.current(), db);
		} catch (ScheduleException e) {
			// Callers see one failure type, with the schedule error kept as the cause.
			throw new JobException(e.getMessage(), e);
		}
	}

	/**
	 * Tells the scheduler that the schedules of the org changed, so that it reads them again.
	 */
	public static void onSchedulesChanged(Long orgId, ServerContext context) {
		JobScheduler scheduler = JobScheduler.current;
		// With no scheduler set the call does nothing and never fails.
		if (scheduler != null) scheduler.reread(orgId);
	}

	/**
	 * @return the user configuration of the org; one with no periods set when the org has none.
	 */
	static UserConfig findUserConfig(Long orgId, Connection con) throws SQLException {
		UserConfig pattern = new UserConfig();
		pattern.setOrgId(orgId);
		// The pattern doubles as the fallback: an org with no stored configuration gets one that
		// carries only its org id.
		return BusinessLogic.resolve(new BusinessLogic<>(UserConfig.class).findByPattern(pattern, con),
				"UserConfig", orgId, () -> pattern);
	}

	/**
	 * Deletes the org's rows of the cleaner's table whose {@code lastActivity} is older than the
	 * period in days; a period that is unset or not above zero deletes nothing.
	 */
	static void deleteInactive(BusinessLogic<?> cleaner, Long orgId, Integer days, String what, Connection con) throws SQLException {
		// Null, zero and negative periods all delete nothing.
		if (days == null || days <= 0) {
			Log.debug("Org " + orgId + " sets no period after which to delete the " + what + ".");
			return;
		}
		// The long factor makes the product a long, so large periods do not overflow int. For
		// example, 30 days is 2,592,000,000 ms, above Integer.MAX_VALUE.
		Date before = new Date(System.currentTimeMillis() - days * 86_400_000L);
		// The table name comes from the cleaner and goes into the SQL text. Only the org id and
		// the cutoff are bound as parameters.
		try (PreparedStatement stmt = BusinessLogic.prepare(con, "DELETE FROM " + cleaner.getTableName()
				+ " WHERE \"ORGID\" = ? AND \"LASTACTIVITY\" < ?", List.of(orgId, before))) {
			Log.info("Deleted the " + what + " of org " + orgId + ": " + stmt.executeUpdate()
					+ " inactive for more than " + days + " days.");
		}
	}

	private static Long findOrgId(Long userId, Connection con) throws JobException, SQLException {
		UserId user = new BusinessLogic<>(UserId.class).findById(userId, con);
		// An unknown user id fails the job rather than yielding a null org.
		if (user == null) throw new JobException(2, "No user with the id " + userId + ".");
		return user.getOrgId();
	}

	@Override
	public String toString() {
		// The form that the jobs' log and error texts use: the title in quotes, then the job name
		// in brackets.
		return "'" + title + "' (" + jobName + ")";
	}
}
