package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.SecSignID;
import welroren.secsignerext.*;
import welroren.user.bo.IdProfile;

/**
 * Reads the users' profiles (table IdProfile).
 */
public class IdProfileFactory extends BusinessLogic<IdProfile> {

    public IdProfileFactory(MailSender hub, BaseSession caller) {
        super(IdProfile.class);
    }

    /**
     * @return the profile of the SecSign ID's user, or null.
     */
    public IdProfile getIdProfile(SecSignID secSignId, Connection con) throws SQLException {
        IdProfile pattern = new IdProfile();
        // The profile is matched on the SecSign ID's user id and organisation id together.
        pattern.setUserIdId(secSignId.getUserIdId());
        pattern.setOrgId(secSignId.getOrgId());
        List<IdProfile> found = findByPattern(pattern, con);
        // When several profiles match, the first one found is returned; none gives null.
        return found.isEmpty() ? null : found.get(0);
    }
}
