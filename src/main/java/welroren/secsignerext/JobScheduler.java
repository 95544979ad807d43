/*
 * Polls the main database on one daemon thread for started schedules whose jobs were offered at
 * construction, runs each due one and stamps its last run. start sets the static current instance
 * and begins polling. reread queues an immediate pass for one org, and stop interrupts the thread
 * and clears current. Every pass runs on the same single thread, so polls and rereads never
 * overlap.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import welroren.bo.OrgSchedule;

/**
 * Runs the jobs on their org schedules: every poll interval it reads the started schedules
 * ({@link OrgSchedule} rows of the main database) of the offered jobs and runs each one whose
 * interval has passed since its last run.
 */
public class JobScheduler {

    /**
     * The running scheduler.
     */
    static volatile JobScheduler current;

    private final ServerContext context;

    /**
     * The offered jobs by name.
     */
    private final Map<String, AbstractSecSignerTask> jobs = new LinkedHashMap<>();

    /**
     * A daemon thread, so a scheduler that was never stopped does not keep the JVM alive.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "JobScheduler");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Offers the jobs that are applicable on the server.
     */
    public JobScheduler(ServerContext context, List<AbstractSecSignerTask> tasks) {
        this.context = context;
        for (AbstractSecSignerTask task : tasks) {
            // Jobs not applicable here are left out of the map, so runDue skips their schedules.
            if (task.isApplicable(context)) {
                jobs.put(task.getJobName(), task);
                Log.info("Job offered: " + task);
            } else {
                Log.debug("Job not offered on this server: " + task);
            }
        }
    }

    public void start(int pollSeconds) {
        current = this;
        // With a fixed delay the next poll starts pollSeconds after the previous pass ends, so a
        // slow job pushes later polls back instead of stacking them.
        executor.scheduleWithFixedDelay(() -> runDue(null), 0, pollSeconds, TimeUnit.SECONDS);
        Log.info("Scheduler started: " + jobs.size() + " jobs offered, the started schedules are read every " + pollSeconds + " s");
    }

    public void stop() {
        executor.shutdownNow();
        // Clears current only if no other scheduler has replaced it since.
        if (current == this) current = null;
        Log.info("Scheduler stopped");
    }

    /**
     * Reads the schedules of the org again now.
     */
    void reread(Long orgId) {
        try {
            // Queued on the same thread, so it waits behind a pass that is already running.
            executor.execute(() -> runDue(orgId));
        } catch (RejectedExecutionException e) {
            Log.debug("The scheduler is stopped; the schedules of org " + orgId + " are not read.");
        }
    }

    /**
     * Runs the started schedules that are due, of the org or, with null, of all orgs.
     */
    void runDue(Long orgId) {
        ConnectionPool db = context.getDatabase("main");
        JobRunContext schedules = DaoFactory.get(JobRunContext.class);
        OrgSchedule pattern = new OrgSchedule();
        pattern.setStarted(true);
        pattern.setOrgId(orgId);
        try {
            Connection con = db.getConnection();
            try {
                for (OrgSchedule schedule : schedules.findByPattern(pattern, con)) {
                    AbstractSecSignerTask job = jobs.get(schedule.getJobName());
                    // Schedules of jobs not offered here are left untouched, including their last
                    // run.
                    if (job != null && isDue(schedule)) run(job, schedule, schedules, con);
                }
            } finally {
                // Released in finally, also when the query or the stamping of a run fails.
                db.release(con);
            }
        } catch (SQLException e) {
            Log.error(e, "Cannot read the schedules of the jobs");
        }
    }

    private static boolean isDue(OrgSchedule schedule) {
        // A schedule that never ran is due at once; one with a last run but no interval is never
        // due again. Example: a last run at 10:00:00 with 300 s is due at 10:05:00 or later.
        return schedule.getLastRun() == null || (schedule.getIntervalSeconds() != null
                && schedule.getLastRun().getTime() + schedule.getIntervalSeconds() * 1000 <= System.currentTimeMillis());
    }

    private void run(AbstractSecSignerTask job, OrgSchedule schedule, JobRunContext schedules, Connection con) throws SQLException {
        Log.info("Running the job " + job + " for org " + schedule.getOrgId() + " (schedule " + schedule.getScheduleName() + ")");
        try {
            job.runForSchedule(schedule, context, con);
        } catch (Exception e) {
            Log.error(e, "The job " + job + " failed for org " + schedule.getOrgId());
        }
        // The last run is stamped even after a failed job, so a failure waits a full interval
        // instead of being retried on every poll.
        OrgSchedule values = new OrgSchedule();
        values.setLastRun(new Date());
        OrgSchedule where = new OrgSchedule();
        where.setId(schedule.getId());
        try {
            schedules.update(values, where, con);
        } catch (ScheduleException | JobException e) {
            Log.error(e, "Cannot note the run of schedule " + schedule.getScheduleName());
        }
    }
}
