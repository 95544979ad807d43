package welroren.secsignerext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import welroren.bo.OrgSchedule;
import welroren.user.bo.IdProfile;

/**
 * Deletes the profile data (table IdProfile) of an org's SecSign ID users that have been inactive
 * for longer than the org's {@code UserConfig.delProfileAftrIna} days.
 */
public class SecSignIdProfileCleaner extends BusinessLogic<IdProfile> {

    public SecSignIdProfileCleaner(ServerContext context, RepositoryAccess repository) {
        super(IdProfile.class);
    }

    /**
     * Deletes the profile data of the schedule's org's SecSign ID users that have been inactive
     * for longer than the org's period.
     */
    public void run(OrgSchedule schedule, Connection con) throws SQLException {
        Long orgId = schedule.getOrgId();
        Integer days = AbstractSecSignerTask.findUserConfig(orgId, con).getDelProfileAftrIna();
        if (days == null || days <= 0) {
            Log.debug("Org " + orgId + " sets no period after which to delete the profiles of inactive SecSign ID users.");
            return;
        }
        Date before = new Date(System.currentTimeMillis() - days * 86_400_000L);
        try (PreparedStatement stmt = prepare(con, "DELETE FROM " + getTableName()
                + " WHERE \"ORGID\" = ? AND \"LASTACTIVITY\" < ?", List.of(orgId, before))) {
            Log.info("Deleted the profile data of " + stmt.executeUpdate() + " SecSign ID users of org " + orgId
                    + " inactive for more than " + days + " days.");
        }
    }
}
