/*
 * Resolves user IDs by numeric key within an organization, creates user IDs for external e-mail
 * users, and renders user IDs and profiles as readable text. Lookups go through a per-class cache
 * and fall back to UserIdDao on the injected connection. Every result, cached or freshly loaded,
 * is checked against the caller's organization by isUserInOrg before it is returned.
 * describeUserId picks its text source by the record's type ID, and formatProfile joins the name
 * parts.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.ExternalUser;
import welroren.user.bo.IdProfile;
import welroren.user.bo.Person;
import welroren.user.bo.ProfileData;
import welroren.user.bo.UserId;

@Service(module = Module.IDSERVER, scope = ScopeType.REQUEST)
public class UserIdService implements UserIdResolver {

    @Inject
    private Connection connection;

    @Override
    public UserId getUserId(Long pUserIdId, @NotNull Long pOrgId) throws ServiceException {
        return getUserIdChecked(pUserIdId, pOrgId, true);
    }

    /**
     * When pThrowExceptionIfNotFound is false, this returns null instead of throwing if the ID is
     * missing, fails to load or belongs to another organization. Both IDs must be non-null in
     * either mode.
     */
    @Override
    public UserId getUserIdChecked(Long pUserIdId, @NotNull Long pOrgId, boolean pThrowExceptionIfNotFound) throws ServiceException {
        Objects.requireNonNull(pUserIdId, "Cannot get UserId. UserId ID is null");
        Objects.requireNonNull(pOrgId, "Cannot get UserId. Org ID is null");
        // The cache is keyed by pUserIdId alone, so a hit may hold a record of another
        // organization. The org check at the return covers cache hits as well as fresh loads.
        Cache                                    userIDCache = CacheRegistry.getInstance().getCache(this.getClass(), Long.class, UserId.class);
        UserId                                   userId      = (UserId) userIDCache.get(pUserIdId);
        if (null == userId) {
            try {
                final UserIdDao userIdDao = DaoFactory.getDao(UserIdDao.class);
                userId = userIdDao.findUserId(pUserIdId, false, this.connection);
            }
            catch (Exception ex) {
                if (pThrowExceptionIfNotFound) {
                    throw new ServiceException("Could not find user with useridid '" + pUserIdId + "'.", 404, ex);
                }
                // In lenient mode a load failure is only logged and userId stays null, so the
                // method returns null.
                Log.error(ex);
            }
            if (userId == null && pThrowExceptionIfNotFound) {
                throw new ServiceException("UserId '" + pUserIdId + "' not found.", 404);
            }
            // Only records of the requested organization are cached. With the throw flag set, a
            // foreign record raises the 404 here before anything is cached.
            if (userId != null && this.isUserInOrg(userId, pOrgId, pThrowExceptionIfNotFound)) {
                userIDCache.put(pUserIdId, userId);
            }
        }

        return this.isUserInOrg(userId, pOrgId, pThrowExceptionIfNotFound) ? userId : null;
    }

    @Override
    public void checkUserIdOrg(UserId pUserId, @NotNull Long pOrgId) throws ServiceException {
        // A null pUserId passes without an exception, because isUserInOrg returns false for it
        // before the flag is consulted.
        this.isUserInOrg(pUserId, pOrgId, true);
    }

    /**
     * A null user gives false whatever the flag says; only an organization mismatch can throw.
     */
    private final boolean isUserInOrg(UserId pUserId, @NotNull Long pOrgId, boolean pThrowExceptionIfNotFound) throws ServiceException {
        if (null == pUserId) {
            return false;
        }
        Objects.requireNonNull(pOrgId, "Cannot check UserId. Org ID is null");
        if (!AccessChecker.isEqual(pUserId.getOrgId(), pOrgId)) {
            if (pThrowExceptionIfNotFound) {
                throw new ServiceException("User with ID '" + pUserId.getId() + "' could not be found.", 404);
            }
            return false;
        }
        return true;
    }

    @Override
    public CreatedExternalUser createExternalUser(String pEmailAddress, Long pOrgId) throws ServiceException {
        try {
            // Reuses the UserId already linked to the external user. Otherwise it creates one in
            // pOrgId and links it through the e-mail address's SHA-256. Any failure from these
            // DAOs is wrapped in a ServiceException.
            ExternalUser externalUser = DaoFactory.getDao(ExternalUserDataCleaner.class).findOrCreate(pEmailAddress, pOrgId, this.connection);
            CreatedExternalUser      user    = new CreatedExternalUser();
            if (externalUser.getUserIdId() == null) {
                // Create a new UserId in the organization.
                UserId userId = DaoFactory.getDao(UserIdDao.class).createUserId(pOrgId, this.connection);
                user.setUserIdId(userId.getUserIdId());
                // Link the External User to the new UserId
                DaoFactory.getDao(ExternalUserDataCleaner.class).linkUserId(externalUser.getEmailAddressSha256(), userId.getId(), this.connection);
            } else {
                user.setUserIdId(externalUser.getUserIdId());
            }
            return user;
        }
        catch (Exception ex) {
            throw new ServiceException("Error while creating external user", ex);
        }
    }

    /**
     * A null ID gives a marker string, and an unknown ID gives a ServiceException with status 500.
     * Otherwise the branch is chosen by the record's type ID.
     */
    @Override
    public String describeUserId(Long pUserIdId) throws SQLException, ServiceException, JobException {
        if (pUserIdId == null) {
            return "(userIdId is null)";
        } else {
            final UserIdDao userIdDao = DaoFactory.getDao(UserIdDao.class);
            UserId                                          userId      = userIdDao.loadUserId(pUserIdId, this.connection);
            if (null == userId) {
                throw new ServiceException("No userId found for ID '" + pUserIdId + "'.", 500);
            }
            StringBuilder result      = new StringBuilder();
            if (userId.getUserIdTypeId().intValue() == 4) {
                // Loads the PIN lazily and stores it on the record when the loaded user ID has
                // none.
                if (null == userId.getPin()) {
                    userId.setPin(DaoFactory.getDao(PinDao.class).findPin(userId.getId(), userId.getOrgId(), this.connection));
                }
                result.append(userId.getPin().getExtAccountName());
            }
            // For SecSignIDs, describe them by their profile.
            else if (userId.getUserIdTypeId().intValue() == 17) {
                SecSignID secSignId = DaoFactory.getDao(SecSignIdDao.class).findByUserIdId(pUserIdId, this.connection);
                if (secSignId != null) {
                    IdProfile idProfile = DaoFactory.getDao(IdProfileDao.class).loadProfile(pUserIdId, this.connection);
                    // The profile is formatted without e-mail and without the toString fallback.
                    // An empty profile therefore leaves result empty, and the SecSignID itself is
                    // used.
                    result.append(idProfile != null ? this.formatProfile(idProfile, false, false) : "");
                    if (result.length() < 1) {
                        // Resort to the SecSignID if no profile information is there.
                        result.append(secSignId.getSecSignId());
                    }
                }
                // If it is not there, resort to the internal ID.
                else {
                    // When there is no SecSignID row, the record's own string form is used.
                    result.append(userId);
                }
            } else {
                // Translate internal user IDs into the person's name.
                final PersonDao perDao = DaoFactory.getDao(PersonDao.class);
                Person  myPerson = perDao.findPerson(userId.getPersonId(), this.connection);
                // Attaches the loaded person to the record. A null person leaves the name empty,
                // so the record's string form is used as the fallback.
                userId.setPerson(myPerson);
                result.append(myPerson != null ? this.formatProfile(myPerson, false, false) : "");
                if (result.length() < 1) {
                    // Resort to the internal ID if no profile information is there.
                    result.append(userId);
                }
            }
            return result.toString();
        }
    }

    @Override
    public String describeProfile(ProfileData pProfileData) {
        return this.formatProfile(pProfileData, true, true);
    }

    /**
     * Joins title, first and last name with single spaces, skipping empty parts, then optionally
     * adds the e-mail address. For example, title "Dr", no first name, last name "Lee" and e-mail
     * E give "Dr Lee (E)"; the e-mail alone gives "E". With pResortToAll, an otherwise empty
     * result becomes the profile's toString.
     */
    private final String formatProfile(ProfileData pProfileData, boolean pWithEmailAddress, boolean pResortToAll) {
        if (pProfileData == null) {
            return "(profileData is null)";
        } else {
            StringBuilder result = new StringBuilder();
            if (StringUtil.isNotEmpty(pProfileData.getTitle())) {
                result.append(pProfileData.getTitle());
            }
            if (StringUtil.isNotEmpty(pProfileData.getFirstName())) {
                if (result.length() > 0) {
                    result.append(' ');
                }
                result.append(pProfileData.getFirstName());
            }
            if (StringUtil.isNotEmpty(pProfileData.getLastName())) {
                if (result.length() > 0) {
                    result.append(' ');
                }
                result.append(pProfileData.getLastName());
            }
            if (pWithEmailAddress && StringUtil.isNotEmpty(pProfileData.getEmailAddress())) {
                if (result.length() > 0) {
                    result.append(" (").append(pProfileData.getEmailAddress()).append(")");
                } else {
                    result.append(pProfileData.getEmailAddress());
                }
            }
            if (pResortToAll && result.length() < 1) {
                result.append(pProfileData);
            }
            return result.toString();
        }
    }
}
