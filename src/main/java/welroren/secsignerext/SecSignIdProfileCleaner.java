package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.OrgSchedule;
import welroren.user.bo.IdProfile;

/**
 * Deletes the profile data (table IdProfile) of an org's SecSign ID users that have been inactive
 * for longer than the org's {@code UserConfig.delProfileAftrIna} days.
 */
public class SecSignIdProfileCleaner extends BusinessLogic<IdProfile> {

    public SecSignIdProfileCleaner(ServerContext context, RepositoryAccess repository) {
        // The context and repository arguments are not passed on; the superclass only receives the
        // class of the rows it handles.
        super(IdProfile.class);
    }

    /**
     * Deletes the profile data of the schedule's org's SecSign ID users that have been inactive
     * for longer than the org's period.
     */
    public void run(OrgSchedule schedule, Connection con) throws SQLException {
        Long orgId = schedule.getOrgId();
        // The day limit comes from the org's user config, read on the same connection that then
        // does the deletion.
        AbstractSecSignerTask.deleteInactive(this, orgId, AbstractSecSignerTask.findUserConfig(orgId, con).getDelProfileAftrIna(),
                "profile data of inactive SecSign ID users", con);
    }
}
