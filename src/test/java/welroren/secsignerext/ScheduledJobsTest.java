/*
 * Runs the jobs that delete inactive external users and profiles against a fresh H2 database per
 * test, through a ServerContext built on it. The first test seeds two orgs alike, starts only org
 * 1's schedules and checks that runDue deletes only org 1's long-inactive rows. The second checks
 * that ScheduleStateUpdater starts or stops each schedule of an org from the periods in its
 * UserConfig.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import welroren.bo.OrgSchedule;
import welroren.user.bo.ExternalUser;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserConfig;

class ScheduledJobsTest {

    private ConnectionPool db;
    private ServerContext hub;
    private Connection con;

    @BeforeEach
    void open() throws Exception {
        Properties settings = new Properties();
        // The nanoTime suffix gives each test its own database, so rows never carry over;
        // DB_CLOSE_DELAY=-1 keeps it alive between connections.
        settings.setProperty("database.main.url", "jdbc:h2:mem:jobs" + System.nanoTime() + ";DB_CLOSE_DELAY=-1");
        // Turns the external user data deletion job on for this server context.
        settings.setProperty("jobs.externalUserDataDeletion.enabled", "true");
        db = ConnectionPool.open(settings, "main", "/schema.sql");
        hub = new ServerContext(settings, Map.of("main", db));
        con = db.getConnection();
    }

    @AfterEach
    void close() {
        db.release(con);
        db.close();
    }

    @Test
    void startedSchedulesDeleteTheInactiveUsersOfTheirOrg() throws Exception {
        // 86_400_000 ms is one day: old is 40 days back, past the 30-day periods set below, and
        // recent is 5 days back, within them.
        Date old = new Date(System.currentTimeMillis() - 40 * 86_400_000L);
        Date recent = new Date(System.currentTimeMillis() - 5 * 86_400_000L);
        for (long org = 1; org <= 2; org++) {
            insert(UserConfig.class, config(org, 30, 30));
            for (Date lastActivity : new Date[] {old, recent}) {
                insert(ExternalUser.class, externalUser(org, lastActivity));
                insert(IdProfile.class, profile(org, lastActivity));
            }
            // org 1's schedules are started, org 2's stopped
            insert(OrgSchedule.class, schedule(org, new DeleteExternalUserDataJob(), org == 1));
            insert(OrgSchedule.class, schedule(org, new DeleteInactiveSecSignIdProfilesJob(), org == 1));
        }
        // runDue runs both jobs over the schedules stored above; only org 1's started schedules
        // delete anything.
        new JobScheduler(hub, List.of(new DeleteExternalUserDataJob(), new DeleteInactiveSecSignIdProfilesJob())).runDue(null);

        BusinessLogic<ExternalUser> externalUsers = new BusinessLogic<>(ExternalUser.class);
        BusinessLogic<IdProfile> profiles = new BusinessLogic<>(IdProfile.class);
        assertEquals(0, externalUsers.count(externalUser(1L, old), con));
        assertEquals(1, externalUsers.count(externalUser(1L, recent), con));
        assertEquals(0, profiles.count(profile(1L, old), con));
        assertEquals(1, profiles.count(profile(1L, recent), con));
        // A null lastActivity leaves the example unfiltered on that field, so both of org 2's rows
        // are counted, and both were kept.
        assertEquals(2, externalUsers.count(externalUser(2L, null), con));
        assertEquals(2, profiles.count(profile(2L, null), con));
    }

    @Test
    void updateSchedulesStartsAPositiveAndStopsAZeroPeriod() throws Exception {
        // The schedules start in the opposite state to the one config(1L, 30, 0) asks for, so both
        // must flip.
        insert(OrgSchedule.class, schedule(1L, new DeleteInactiveSecSignIdProfilesJob(), false));
        insert(OrgSchedule.class, schedule(1L, new DeleteExternalUserDataJob(), true));
        // The updater is resolved inside a request scope opened with no login session and closed
        // in the finally block.
        hub.initRequestScopedDependencyRegistry(con, null);
        try {
            // Profile period 30 is above zero, so the profile job starts; external period 0 stops
            // the external user job.
            hub.getService(ScheduleStateUpdater.class).updateSchedules(config(1L, 30, 0), con);
        } finally {
            hub.closeRequestScopedDependencyRegistry();
        }
        JobRunContext schedules = DaoFactory.get(JobRunContext.class);
        assertTrue(schedules.findSchedule(new DeleteInactiveSecSignIdProfilesJob().getJobName(), 1L, con).getStarted());
        assertFalse(schedules.findSchedule(new DeleteExternalUserDataJob().getJobName(), 1L, con).getStarted());
    }

    private <T extends BusinessObject> void insert(Class<T> type, T bo) throws Exception {
        new BusinessLogic<>(type).insert(bo, con);
    }

    private static UserConfig config(Long orgId, int profileDays, int externalDays) {
        UserConfig config = new UserConfig();
        config.setOrgId(orgId);
        config.setDelProfileAftrIna(profileDays);
        config.setDelExtUserAftrIna(externalDays);
        return config;
    }

    /**
     * The schedule name joins the job class and org, as in "DeleteExternalUserDataJob-1", so each
     * pair of job and org gets its own name.
     */
    private static OrgSchedule schedule(Long orgId, AbstractSecSignerTask job, boolean started) {
        OrgSchedule schedule = new OrgSchedule();
        schedule.setOrgId(orgId);
        schedule.setJobName(job.getJobName());
        schedule.setScheduleName(job.getClass().getSimpleName() + "-" + orgId);
        schedule.setStarted(started);
        return schedule;
    }

    private static ExternalUser externalUser(Long orgId, Date lastActivity) {
        ExternalUser user = new ExternalUser();
        user.setOrgId(orgId);
        user.setLastActivity(lastActivity);
        return user;
    }

    private static IdProfile profile(Long orgId, Date lastActivity) {
        IdProfile profile = new IdProfile();
        profile.setOrgId(orgId);
        profile.setLastActivity(lastActivity);
        return profile;
    }
}
