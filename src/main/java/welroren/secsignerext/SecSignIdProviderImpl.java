package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.bo.SecSignID;

/**
 * Request scoped, so the lazily built cache lives for one request and is not shared between
 * requests.
 */
@Service(module = Module.IDSERVER, scope = ScopeType.REQUEST)
public class SecSignIdProviderImpl implements SecSignIdProvider {

    /**
     * The authorized connection.
     */
    @Inject
    private Connection connection;

    /**
     * The internal cache for loaded SecSign IDs.
     */
    private SecSignIdCache cache;

    @Override
    public SecSignID getSecSignId(final Long userIdId, final Long orgId) throws SQLException {
        // A null or negative ID returns null without a cache or database lookup; only the null
        // case is logged.
        if (userIdId == null) {
            Log.debug("Could not get SecSign ID. UserIdId is null.");
            return null;
        } else if (userIdId < 0) {
            return null;
        }

        // The cache is created on first use and dropped again by clearCache, so every access
        // rebuilds it when it is null.
        if (this.cache == null) {
            this.cache = new SecSignIdCache();
        }

        // The cache is checked first; the database is read only on a miss.
        SecSignID sId = this.cache.getByUserIdId(userIdId, orgId);

        if (sId != null) {
            Log.trace("Use SecSign ID from cache for userIdId " + userIdId);
            return sId;
        }

        //Load the secsign ID from the database
        sId = DaoFactory.get(SecSignIdDao.class).findByUserIdId(userIdId, this.connection);

        // Only found IDs are cached, so a miss is looked up again in the database on the next
        // call.
        if (sId != null) {
            this.cache.put(sId);
            Log.debug("Use SecSign ID '" + sId.getIdName() + "' from database for userIdId " + userIdId);
            return sId;
        } else {
            Log.warn("Did not find a SecSign ID from database for userIdId " + userIdId);
            return null;
        }
    }

    /**
     * Get a SecSign ID object by its username.
     *
     * @param username        the secsign username.
     * @param orgId           the unique ID of the organization linked with the SecSignID.
     * @param throwNotFoundEx whether to throw an exception if the user does not exist.
     * @return the SecSign ID. It can be null.
     * @throws ServiceException if the secsign user cannot be found or if any other error occurs.
     */
    @Override
    public SecSignID getSecSignIdByUsername(final String username, final Long orgId,
                                            final boolean throwNotFoundEx) throws ServiceException {
        return this.getSecSignIdByUsername(username, orgId, throwNotFoundEx, false);
    }

    /**
     * Get a SecSign ID object by its username.
     *
     * @param username        the secsign username.
     * @param orgId           the unique ID of the organization linked with the SecSignID.
     * @param throwNotFoundEx whether to throw an exception if the user does not exist.
     * @param preferSecSignID whether to prefer a SecSignID in the lookup.
     * @return the SecSign ID. It can be null.
     * @throws ServiceException if the secsign user cannot be found or if any other error occurs.
     */
    @Override
    public SecSignID getSecSignIdByUsername(final String username, final Long orgId,
                                            final boolean throwNotFoundEx, final boolean preferSecSignID)
            throws ServiceException {
        //Handle empty usernames
        if (StringUtil.isNullOrEmpty(username)) {
            if (throwNotFoundEx) {
                // An empty name maps to 404 when the caller asks for an exception; otherwise null
                // is returned.
                throw new ServiceException("Cannot get a SecSign ID with an empty or null username.", 404);
            } else {
                return null;
            }
        }

        // Must stay ahead of the lookup because clearCache may have reset the cache to null.
        if (this.cache == null) {
            this.cache = new SecSignIdCache();
        }

        //Check whether this SecSign ID is cached
        SecSignID sId = this.cache.getByUsername(username, orgId);
        if (sId == null) {
            sId = this.loadSecSignIdFromDatabase(username, orgId, throwNotFoundEx,
                    preferSecSignID);
            // The result can be null here when throwNotFoundEx is false; the load method has
            // already cached any found value.
            this.cache.put(sId);
        }
        return sId;
    }

    /**
     * Load a SecSign ID from the database.
     *
     * @param username        the secsign username.
     * @param orgId           the unique ID of the organization linked with the SecSignID.
     * @param throwNotFoundEx whether to throw an exception if the user does not exist.
     * @param preferSecSignID whether to prefer a SecSignID in the lookup.
     * @return the SecSign ID. It can be null.
     * @throws ServiceException if the secsign user cannot be found or if any other error occurs.
     */
    @Override
    public SecSignID loadSecSignIdFromDatabase(final String username, final Long orgId,
                                               final boolean throwNotFoundEx,
                                               final boolean preferSecSignID)
            throws ServiceException {
        //Get the SecSign ID from database
        SecSignID secSignId = null;
        try {
            // preferSecSignID chooses which DAO lookup runs; both receive the same arguments.
            if (preferSecSignID) {
                secSignId = DaoFactory.get(SecSignIdDao.class).findSecSignIdByUsername(username, orgId, throwNotFoundEx,
                        this.connection);
            } else {
                secSignId = DaoFactory.get(SecSignIdDao.class).findByUsername(username, orgId, throwNotFoundEx,
                        this.connection);
            }
        } catch (Exception e) {
            // Errors are swallowed and logged when the caller does not want exceptions, which
            // leaves the result null.
            if (throwNotFoundEx) {
                Log.error("Could not get SecSign ID '" + username + "' from database");
                // JobException error code 2 is reported as 404 like any other failure; every other
                // JobException code becomes 500.
                if (e instanceof JobException && ((JobException) e).getErrorCode() != 2) {
                    throw new ServiceException(e.getMessage(), 500, e);
                } else {
                    throw new ServiceException(e.getMessage(), 404, e);
                }
            } else {
                Log.debug("Could not get SecSign ID '" + username + "' from database: "
                        + e.getMessage());
            }
        }

        //Handle the not found case
        if (secSignId == null) {
            if (throwNotFoundEx) {
                throw new ServiceException("SecSignID '" + username + "' not found.", 404);
            }
        } else {
            // Checked again because this public method can be called directly, before any getter
            // has built the cache.
            if (this.cache == null) {
                this.cache = new SecSignIdCache();
            }
            this.cache.put(secSignId);
        }
        return secSignId;
    }

    @Override
    public void clearCache() {
        // Dropping the reference makes the next getter create a new, empty cache.
        this.cache = null;
    }
}
