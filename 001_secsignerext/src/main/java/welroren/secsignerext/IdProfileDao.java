package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.user.bo.IdProfile;

/**
 * The profiles of the users.
 */
public class IdProfileDao extends BusinessLogic<IdProfile> {

    /**
     * @return the profile of the user with his SecSign ID, or null.
     */
    public IdProfile find(Long userIdId, Connection con) throws SQLException {
        IdProfile pattern = new IdProfile();
        pattern.setUserIdId(userIdId);
        IdProfile profile = CollectionUtil.firstOrNull(findByPattern(pattern, con));
        if (profile != null) profile.setSecSignId(DaoFactory.get(SecSignIdDao.class).findByUserIdId(userIdId, con));
        return profile;
    }
}
