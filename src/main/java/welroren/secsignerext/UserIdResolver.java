/*
 * Declares how to look up a user by id within an org, check that a user belongs to an org, create
 * an external user from an e-mail address, and describe users and profiles as text.
 */
package welroren.secsignerext;

import java.sql.SQLException;

import welroren.user.bo.ProfileData;
import welroren.user.bo.UserId;

/**
 * Finds the users of an org and describes them for display.
 */
public interface UserIdResolver {

    UserId getUserId(Long userIdId, Long orgId) throws ServiceException;

    UserId getUserIdChecked(Long userIdId, Long orgId, boolean throwExceptionIfNotFound) throws ServiceException;

    void checkUserIdOrg(UserId userId, Long orgId) throws ServiceException;

    CreatedExternalUser createExternalUser(String emailAddress, Long orgId) throws ServiceException;

    String describeUserId(Long userIdId) throws SQLException, ServiceException, JobException;

    String describeProfile(ProfileData profileData);
}
