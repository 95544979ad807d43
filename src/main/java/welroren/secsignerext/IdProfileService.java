/*
 * Looks up ID profiles on the request's injected connection, either by user and org or by e-mail
 * address and org, and attaches the SecSign ID to each profile found. Both lookups build a pattern
 * profile and go through findFirst, which turns an SQLException into an unchecked
 * IllegalStateException.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;

/**
 * Loads the users' profiles, each with its SecSign ID.
 */
@Service(module = Module.IDSERVER, scope = ScopeType.REQUEST)
public class IdProfileService {

    /**
     * Static and shared by all instances; each query passes the injected connection explicitly.
     */
    private static final BusinessLogic<IdProfile> profiles = new BusinessLogic<>(IdProfile.class);

    @Inject
    private Connection connection;

    /**
     * @return the profile of the SecSign ID's user, or null.
     */
    public IdProfile getProfile(SecSignID secSignId) {
        IdProfile pattern = new IdProfile();
        pattern.setUserIdId(secSignId.getUserIdId());
        pattern.setOrgId(secSignId.getOrgId());
        IdProfile profile = findFirst(pattern);
        // The SecSign ID is the one passed in, so no second query is made.
        if (profile != null) profile.setSecSignId(secSignId);
        return profile;
    }

    /**
     * @return the profile with the e-mail address in the organization, or null.
     */
    public IdProfile getProfileByEmailAddress(String emailAddress, Long orgId) {
        IdProfile pattern = new IdProfile();
        pattern.setEmailAddress(emailAddress);
        pattern.setOrgId(orgId);
        IdProfile profile = findFirst(pattern);
        try {
            // Unlike getProfile, the SecSign ID is read by the profile's user id, on the same
            // connection.
            if (profile != null) profile.setSecSignId(DaoFactory.get(SecSignIdDao.class).findByUserIdId(profile.getUserIdId(), connection));
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot read the SecSign ID of a profile: " + e.getMessage(), e);
        }
        return profile;
    }

    private IdProfile findFirst(IdProfile pattern) {
        try {
            List<IdProfile> found = profiles.findByPattern(pattern, connection);
            return found.isEmpty() ? null : found.get(0);
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot read the profiles: " + e.getMessage(), e);
        }
    }
}
