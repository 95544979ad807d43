package welroren.secsignerext;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.ExternalUser;

/**
 * Service to handle the external third-party users.
 */
public interface ExternalUserService {

    /**
     * @param extUserId user ID of the external SP user to load.
     * @return the external SP user with the given ID.
     */
    ExternalUser getExternalUser(@NotNull Long extUserId)
            throws ServiceException, JobException, SQLException, DbException, ScheduleException;

    /**
     * Saves the external user.
     *
     * @param externalUser Data of the external user to be saved.
     * @param orgId        Org ID of the organization of the external user.
     * @param extUserId    External user ID of the external user to save.
     */
    void saveExternalUser(ExternalUser externalUser, @NotNull Long orgId, @NotNull Long extUserId)
            throws ScheduleException, JobException, SQLException, DbException;

    /**
     * Gets the external group for a specific group ID.
     *
     * @param groupId The group ID.
     */
    ExternalGroup getExternalGroup(@NotNull Long groupId) throws JobException, SQLException, ScheduleException;

    /**
     * Saves the ExternalGroup in the database for a specific organization.
     *
     * @param externalGroup The ExternalGroup data to be saved.
     * @param orgId         The ID of the organization for whom the external group will be saved.
     */
    void saveExternalGroup(ExternalGroup externalGroup, @NotNull Long orgId)
            throws ScheduleException, JobException, SQLException;

    /**
     * @return the external config from the database for a specific organization.
     */
    ExternalConfig getExternalConfig(@NotNull Long orgId)
            throws JobException, SQLException;

    /**
     * Saves the ExternalConfig in the database for a specific organization.
     *
     * @param externalConfig The external config from the organization that will be saved to the database.
     */
    void saveExternalConfig(ExternalConfig externalConfig, @NotNull Long orgId)
            throws JobException, SQLException, ScheduleException;

}
