package welroren.secsignerext;

import java.sql.SQLException;

import welroren.mobile.bo.SecSignID;

/**
 * Service which loads a SecSign ID from the database.
 */
public interface SecSignIdProvider {

    /**
     * Get the SecSign ID associated with the userid ID.
     *
     * @param userIdId the userIdId when the user connects to the server.
     * @return the secsign ID object from the cache or from the database.
     */
    SecSignID getSecSignId(Long userIdId, Long orgId) throws SQLException;

    /**
     * Get a SecSign ID object by its username.
     *
     * @param username         the secsign username.
     * @param orgId            the unique ID of the organization linked with the SecSignID.
     * @param throwNotFoundEx  whether to throw an exception if the user does not exist.
     * @return the SecSign ID. It can be null.
     * @throws ServiceException if the secsign user cannot be found or if any other error occurs.
     */
    SecSignID getSecSignIdByUsername(String username, Long orgId, final boolean throwNotFoundEx)
            throws ServiceException;

    /**
     * Get a SecSign ID object by its username.
     *
     * @param username         the secsign username.
     * @param orgId            the unique ID of the organization linked with the SecSignID.
     * @param throwNotFoundEx  whether to throw an exception if the user does not exist.
     * @param preferSecSignID  whether to prefer a SecSignID in the lookup.
     * @return the SecSign ID. It can be null.
     * @throws ServiceException if the secsign user cannot be found or if any other error occurs.
     */
    SecSignID getSecSignIdByUsername(String username, Long orgId,final boolean throwNotFoundEx,
                                     boolean preferSecSignID)
            throws ServiceException;

    /**
     * Load a SecSign ID from the database.
     *
     * @param username         the secsign username.
     * @param orgId            the unique ID of the organization linked with the SecSignID.
     * @param throwNotFoundEx  whether to throw an exception if the user does not exist.
     * @param preferSecSignID  whether to prefer a SecSignID in the lookup.
     * @return the SecSign ID. It can be null.
     * @throws ServiceException if the secsign user cannot be found or if any other error occurs.
     */
    SecSignID loadSecSignIdFromDatabase(final String username,final  Long orgId,
                                        final boolean throwNotFoundEx, final boolean preferSecSignID)
            throws ServiceException;

    /**
     * Clears the internal cache for secsign ids.
     */
    void clearCache();
}
