package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welroren.user.bo.IdProfile;

/**
 * The profiles of the SecSign ID users (table IdProfile).
 */
public class IdProfileDao extends BusinessLogic<IdProfile> {

    /**
     * @return the profile of the user, or null.
     */
    public IdProfile loadProfile(Long userIdId, Connection con) throws SQLException {
        // Matches on the user id alone; when several rows match, the first one the query returns
        // is used.
        IdProfile pattern = new IdProfile();
        pattern.setUserIdId(userIdId);
        List<IdProfile> found = findByPattern(pattern, con);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * @return the profile of the user with his SecSign ID, or null.
     */
    public IdProfile find(Long userIdId, Connection con) throws SQLException {
        IdProfile profile = loadProfile(userIdId, con);
        // The SecSign ID is looked up only when a profile exists, so a null result costs one
        // query.
        if (profile != null) profile.setSecSignId(DaoFactory.get(SecSignIdDao.class).findByUserIdId(userIdId, con));
        return profile;
    }

    /**
     * @return the profile's attributes by their lower-case names.
     */
    public static Map<String, Object> toMap(IdProfile profile) {
        Map<String, Object> map = new HashMap<>();
        try {
            // Names are lower-cased, e.g. userIdId becomes useridid, so two fields differing only
            // in case share one key and the later one wins.
            for (Field field : BusinessObject.attributeFields(IdProfile.class)) map.put(field.getName().toLowerCase(), field.get(profile));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return map;
    }
}
