package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.LoginType;
import welroren.user.bo.SignUpConf;
import welroren.user.bo.SignUpItem;
import welroren.user.bo.UserGroup;

/**
 * Service to handle the external or the public signup configuration sets.
 */
@Service(module = Module.IDSERVER, scope = ScopeType.REQUEST)
public class SignUpConfService {

    /**
     * The authorized connection.
     */
    @Inject
    private Connection connection;

    /**
     * The service to handle configuration artifacts.
     */
    @Inject
    private OrgInheritanceService orgInheritanceService;

    /**
     * Convert the given SignUp usecase as an integer to a string.
     *
     * @param usecase the SignUp usecase as an integer.
     * @return the SignUpConf usecase as a string.
     */
    public static String usecaseToString(final int usecase) {
        // Inverse of usecaseFromString; any code other than 0 or 1 maps to "none", which
        // usecaseFromString rejects.
        switch (usecase) {
            case 0:
                return "loginsignup";
            case 1:
                return "extspusr";
            default:
                return "none";
        }
    }

    /**
     * Convert the given SignUp usecase as a string to an integer.
     *
     * @param usecase the SignUp usecase as a string.
     * @return the integer that represents the SignUp usecase.
     * @throws ServiceException if the given string usecase has no corresponding known integer usecase.
     */
    public static int usecaseFromString(final String usecase)
            throws ServiceException {
        // A null string throws NullPointerException from the switch; unknown values give status
        // 400.
        switch (usecase) {
            case "loginsignup":
                return 0;
            case "extspusr":
                return 1;
            default:
                throw new ServiceException("The provided SignUp usecase string doesn't "
                        + "correspond to any know usecase!", 400);
        }
    }

    /**
     * Check whether the login types configured in the signup config allow a login.
     *
     * @param conf           the signup configuration.
     * @param logInTypeParam the requested login type.
     * @return true if no login types are configured, if one of them is supported or if the check of the
     * parameter succeeds.
     */
    public static boolean isLoginTypeAllowed(SignUpConf conf, String logInTypeParam) {
        // With no login types configured, any login is allowed.
        String loginTypeIds = conf.getLoginTypeIds();

        // Each entry must be a number once trimmed; "1, 3" gives 1 and 3, while a non-numeric
        // entry throws NumberFormatException.
        if (loginTypeIds != null && !loginTypeIds.isEmpty()) {
            String[] allowedTypes = loginTypeIds.split(",");

            for (String loginTypeStr : allowedTypes) {

                if (loginTypeStr != null) {
                    int logInTypeIndex = Integer.valueOf(loginTypeStr.trim());
                    // The first supported type allows the login, whatever type was requested.
                    if (LoginType.isSupported(logInTypeIndex)) {
                        return true;
                    }
                }

            }
            // If none of the configured types is supported, the login is allowed only when no type
            // was requested.
            if (StringUtil.isNullOrBlank(logInTypeParam)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * @return the service to access the signup configuration table.
     */
    private final SignUpConfRepository getSignUpConfDao() {
        return (SignUpConfRepository) OrgInheritanceService.createDaoFor(SignUpConf.class);
    }

    /**
     * Load the signup config for the given usecase and the configuration object id as an extractor.
     *
     * @param orgId  the unique ID of the organization for which the extractor retrieves the config.
     * @param loader the extractor function to get one config.
     * @return the loaded sign up config.
     */
    private final SignUpConf loadSignUpConf(@NotNull final Long orgId,
                                            @NotNull final Function<OrgId, SignUpConf> loader)
            throws SQLException, JobException {
        // The loader runs for the org resolved by the inheritance service, which may differ from
        // the given org.
        return this.orgInheritanceService.getConfigValue(orgId, ConfigType.SIGNUP_CONFIG, loader, this.connection);
    }

    /**
     * Delete the signup config preset with the given ID.
     *
     * @param id    Unique ID of the signup config preset that should be deleted.
     * @param orgId Unique ID of the organization.
     */
    public void deleteSignUpConf(Long id, @NotNull Long orgId) throws SQLException, JobException, ServiceException {
        Objects.requireNonNull(orgId, "Can't delete a SignUp config preset because orgid is null");
        Objects.requireNonNull(id, "Can't delete a SignUp config preset because the id is null");

        // Links and items are removed before the config itself, so no rows are left pointing at a
        // deleted config.
        DaoFactory.get(SignUpConfLinkDao.class).deleteLinks(id, orgId, this.connection);
        //Delete SignUpItems that reference the SignUpConf to be deleted, if it is the org's own.
        SignUpConf signUpConf = getSignUpConfDao().findById(id, this.connection);
        SignUpItem signUpItem = new SignUpItem();
        signUpItem.setSignUpConfId(id);
        long signUpItemsDeleted = signUpConf == null || !orgId.equals(signUpConf.getOrgId()) ? 0
                : DaoFactory.get(SignUpItemDao.class).deleteByPattern(signUpItem, connection);
        Log.debug("Deleted " + signUpItemsDeleted + " signup items for signup conf with ID '" + id + "'.");
        //Delete the SignUpConf itself.
        this.orgInheritanceService.deleteConfigById(id, orgId, ConfigType.SIGNUP_CONFIG, this.connection);
    }

    /**
     * Load the signup configuration for the external SP user creation handler.
     *
     * @param orgId the unique ID of the organization of the external user.
     * @return the signup configuration for external users.
     */
    public SignUpConf getExternalSignUpConf(@NotNull final Long orgId) throws SQLException, JobException {
        // Usecase 1 means "extspusr"; only the first config is used. Checked exceptions are
        // wrapped because Function cannot throw them.
        return loadSignUpConf(orgId, ((holder) -> {
            try {
                return (SignUpConf) CollectionUtil.first(loadSignUpConfs(1, holder.getOrgId()));
            } catch (SQLException | JobException e) {
                throw new ConfigRuntimeException("Cannot load signup config for external user: " + e.getMessage(), e);
            }
        }));
    }

    /**
     * Load the signup configurations for the given usecase and organization.
     *
     * @param usecase the SignUpConf usecase.
     * @param orgId   the unique ID of the organization for which the caller gets the configuration.
     * @return the signup configuration for the corresponding usecase.
     */
    @NotNull
    public List<SignUpConf> getSignUpConfs(final int usecase, @NotNull final Long orgId) throws SQLException, JobException, ServiceException {
        return this.orgInheritanceService.getConfigList(orgId, ConfigType.SIGNUP_CONFIG,
                (holder) -> {
                    try {
                        return loadSignUpConfs(usecase, holder.getOrgId());
                    } catch (SQLException | JobException e) {
                        throw new ConfigRuntimeException("Cannot load signup config for external user: " + e.getMessage(), e);
                    }
                },
                this.connection);
    }

    /**
     * Load the signup configuration for the public SP user creation handler.
     *
     * @param orgId the unique ID of the organization of the public user.
     * @return the public signup configuration.
     */
    public SignUpConf getPublicSignUpConf(@NotNull final Long orgId)
            throws SQLException, JobException {
        // Usecase 0 means "loginsignup"; the public config is picked from these.
        return loadSignUpConf(orgId, (orgIdHolder) -> {
            try {
                return pickPublicSignUpConf(orgIdHolder.getOrgId());
            } catch (SQLException | JobException e) {
                throw new ConfigRuntimeException("Cannot load signup config for external user: " + e.getMessage(), e);
            }
        });
    }

    /**
     * @param id    the unique ID of the SignUpConf.
     * @param orgId ID of the organization for which the configuration is to be loaded.
     * @return the loaded signup configuration.
     */
    public SignUpConf getSignUpConf(@NotNull final Long id, @NotNull final Long orgId)
            throws JobException, SQLException, ServiceException {
        SignUpConf config = this.orgInheritanceService.getConfigById(id, orgId, ConfigType.SIGNUP_CONFIG, this.connection);
        // A missing config is reported as an exception, never returned as null.
        if (config != null) {
            final List<SignUpItem> items = loadSignUpItems(config.getId());
            config.setSignUpItems(items);
        } else {
            throw new ServiceException("Did not find a signup config with the ID '" + id + "'.");
        }
        return config;
    }

    /**
     * Saves the signup configuration.
     *
     * @param newsSignUpConf The signup configuration.
     * @param orgId          ID of the organization for which the configuration will be saved.
     */
    public void saveSignUpConf(final SignUpConf newsSignUpConf, final List<SignUpItem> updSignUpItems,
                               @NotNull final Long orgId) throws JobException, SQLException, ServiceException {
        this.orgInheritanceService.updateConfigForOrg(orgId, ConfigType.SIGNUP_CONFIG,
                (orgIdHolder) -> {
                    try {
                        return saveSignUpConfAndItems(newsSignUpConf, updSignUpItems, orgIdHolder.getOrgId());
                    } catch (JobException | SQLException e) {
                        throw new ConfigRuntimeException("Cannot update signup config: " + e.getMessage(), e);
                    }
                },
                this.connection);
    }

    /**
     * Load the signup items from the database. If none are found the default signup items are returned.
     *
     * @param signUpConfId the unique ID of the signup configuration.
     * @return list of signup items.
     */
    private final List<SignUpItem> loadSignUpItems(@NotNull final Long signUpConfId)
            throws SQLException {
        Objects.requireNonNull(signUpConfId, "Cannot load signup items. SingUpConfId is null.");
        SignUpItem signUpItem = new SignUpItem();
        signUpItem.setSignUpConfId(signUpConfId);
        signUpItem.setSortOrder("columnIndex");
        List<SignUpItem> signUpItems = DaoFactory.get(SignUpItemDao.class).findByPattern(signUpItem, this.connection);
        // When a config has no stored items, default items are returned instead of an empty list.
        if (!signUpItems.isEmpty()) {
            return signUpItems;
        } else {
            return SignUpItemDao.createDefaultItems();
        }
    }

    /**
     * @param signUpConf the signup configuration for which the group ids are loaded as usergroup ids.
     * @return the usergroup ids set by the configuration.
     */
    public Set<Long> getUserGroupIds(@NotNull final SignUpConf signUpConf)
            throws SQLException, JobException {
        Objects.requireNonNull(signUpConf, "Cannot get usergroup ids. The SignUpConf is null.");
        Long orgId = Objects.requireNonNull(signUpConf.getOrgId(), "Cannot get usergroup ids. The org id is not set.");
        final String gtStr = signUpConf.getUserGroupIds();
        if (StringUtil.isNullOrEmpty(gtStr)) {
            return Collections.emptySet();
        }

        // Entries may be numeric group IDs, "gt_" template IDs or group names; parseUserGroupIds
        // resolves each kind.
        Collection<String> groupOrTemplateIds = Arrays.asList(gtStr.split(","));
        Set<Long> ids = parseUserGroupIds(groupOrTemplateIds, orgId);

        // The parsed IDs are mapped for the given org before they are returned.
        return this.orgInheritanceService.mapUserGroupIds(ids, orgId, this.connection);
    }

    /**
     * @param signUpConf the signup configuration for which the group ids are loaded as usergroup ids.
     * @return the set usergroup IDs of group the login type is added to when creating a new login user.
     */
    public Set<Long> getLoginTypeUserGroupIds(@NotNull final SignUpConf signUpConf)
            throws SQLException {
        Objects.requireNonNull(signUpConf, "Cannot get login type ids. The SignUpConf is null.");
        Long orgId = Objects.requireNonNull(signUpConf.getOrgId(), "Cannot get login type ids. The org id is not set.");
        final String loginTypeIds = signUpConf.getLoginTypeIds();
        if (StringUtil.isNullOrEmpty(loginTypeIds)) {
            return Collections.emptySet();
        }

        Set<Long> ugIds = new HashSet<>();

        // Blank entries from inputs such as "1,,2" are skipped; other entries must parse as longs.
        for (String idStr : loginTypeIds.split(",")) {
            idStr = idStr.trim();
            if (StringUtil.isNullOrEmpty(idStr)) {
                continue;
            }
            for (UserGroup group : UserGroupMemberDao.findGroupsForLoginType(signUpConf.getOrgId(), this.connection,
                    Long.valueOf(idStr))) {
                ugIds.add(group.getId());
            }
        }
        return this.orgInheritanceService.mapUserGroupIds(ugIds, orgId, this.connection);
    }

    /**
     * Map the usergroup ids of the given signup conf into the ids of the child resolved org.
     *
     * @param signUpConf the signup conf which is to be updated with the mapped ids.
     * @return the same SignUpConf config but with usergroup ids that are mapped into the child resolved org.
     */
    public SignUpConf mapUserGroupIds(@NotNull SignUpConf signUpConf) throws SQLException, JobException {
        Objects.requireNonNull(signUpConf, "Cannot get usergroup ids to map and set. The SignUpConf is null.");
        // Configs of non-child orgs are returned unchanged; only child orgs get mapped IDs.
        if (!OrgDao.isTenant(signUpConf.getOrgId(), this.connection)) {
            return signUpConf;
        }

        Set<Long> ids = getUserGroupIds(signUpConf);
        // Stored back as a comma list, for example {4, 7} becomes "4,7" in set order.
        String idsStr = ids.stream().map(Object::toString).collect(Collectors.joining(","));
        signUpConf.setUserGroupIds(idsStr);
        return signUpConf;
    }

    /**
     * Extract all usergroup ids references by the user group setting of a signup configuration. This also considers
     * usergroup templates, which are resolved into their referenced usergroups.
     *
     * @param groupOrTemplateIds the unresolved string ids of either usergroups of template groups.
     * @param parentOrgId        the organization of the signup config that is used to resolve the user group ids
     *                           against.
     * @return the user group ids extracted from the parameter.
     */
    private final Set<Long> parseUserGroupIds(@NotNull final Collection<String> groupOrTemplateIds,
                                              @NotNull final Long parentOrgId)
            throws SQLException, JobException {
        Set<Long> ugIds = new HashSet<>();
        for (String idStr : groupOrTemplateIds) {
            idStr = idStr.trim();
            if (StringUtil.isNullOrEmpty(idStr)) {
                continue;
            }

            // "gt_12" resolves template 12 into its groups; a non-numeric suffix is skipped
            // silently.
            if (idStr.startsWith("gt_")) {
                Long id;
                try {
                    id = Long.valueOf(idStr.substring("gt_".length()));
                } catch (NumberFormatException e) {
                    continue;
                }
                ugIds.addAll(this.orgInheritanceService.getGroupTemplateUserGroupIds(id, parentOrgId, this.connection));
            } else if (StringUtil.isNumber(idStr)) {
                ugIds.add(Long.valueOf(idStr));
            } else {
                // Anything else is treated as a group name; lookup failures are logged and the
                // entry is skipped.
                try {
                    UserGroup group = DaoFactory.get(UserGroupDao.class).findByNameInOrg(idStr,
                            parentOrgId,
                            this.connection);
                    if (group != null) {
                        ugIds.add(group.getId());
                    }
                } catch (Exception e) {
                    Log.error(e);
                }
            }
        }
        return ugIds;
    }

    /**
     * Saves the signup configuration and inserts a new one, if none exists yet.
     *
     * @param newsSignUpConf The signup configuration to be updated or inserted.
     * @param orgId          ID of the organization where the signup configuration is saved.
     * @return The number of updated signup configurations, which is ideally 1.
     */
    private final long saveSignUpConfAndItems(final SignUpConf newsSignUpConf,
                                              List<SignUpItem> updSignUpItems,
                                              final Long orgId)
            throws JobException, SQLException {
        if (newsSignUpConf.getUsecase() == null || orgId == null) {
            throw new JobException("The provided SignUp config is missing a usecase"
                    + " or no orgId was provided.");
        }
        long result = 0;
        try {
            Long signUpConfId = newsSignUpConf.getId();
            // The org ID is set before insert or select, so the new row and the lookup both use
            // the target org.
            newsSignUpConf.setOrgId(orgId);
            boolean shouldInsert = (signUpConfId == null);
            if (shouldInsert) {
                getSignUpConfDao().insert(newsSignUpConf, this.connection);
                Log.trace("Inserted the new SignUpConf for org:" + orgId);
                result = 1;
                // The new ID is read back by selecting with the same object; this takes the first
                // match.
                List<SignUpConf> insertedSignUpConf = getSignUpConfDao().findByPattern(newsSignUpConf, this.connection);
                signUpConfId = insertedSignUpConf.get(0).getId();
            } else {
                SignUpConf searchExpr = new SignUpConf();
                searchExpr.setOrgId(orgId);
                searchExpr.setUsecase(newsSignUpConf.getUsecase());
                searchExpr.setId(signUpConfId);
                // The update matches org, usecase and ID together, so a config from another org or
                // usecase is not changed and the result is 0.
                result = getSignUpConfDao().update(newsSignUpConf, searchExpr, this.connection);
                if (result == 0) {
                    // no config of this org and usecase has the ID: the items of its config stay
                    return result;
                }
                Log.trace("Updated the SignUpConf with ID:" + signUpConfId);
            }

            //Delete first all the SignUpItems for this signup config ID
            long deleted = DaoFactory.get(SignUpItemDao.class).deleteBySignUpConfId(signUpConfId, this.connection);
            Log.trace("Deleted '" + deleted + "' SignUpItems for the SignUpConfig of org '"
                    + orgId + "' when saving a new SignUpConfig.");

            //Use the default signup items if none were provided
            if (updSignUpItems == null || updSignUpItems.isEmpty()) {
                updSignUpItems = SignUpItemDao.createDefaultItems();
            }

            //Insert the signup items
            for (SignUpItem item : updSignUpItems) {
                item.setSignUpConfId(signUpConfId);
                DaoFactory.get(SignUpItemDao.class).insert(item, this.connection);
            }
        } catch (ScheduleException e) {
            throw new JobException("Failed to save the new signup configuration.", e);
        }
        return result;
    }

    /**
     * @param orgId the unique ID of the organization for which the signup configuration is obtained.
     * @return the most important public signup configuration to load.
     */
    private final SignUpConf pickPublicSignUpConf(final Long orgId)
            throws SQLException, JobException {
        final List<SignUpConf> signUpConfs = loadSignUpConfs(0, orgId);
        for (SignUpConf signUp : signUpConfs) {
            // The first config whose public path is not 0 wins; a null path would throw here.
            if (!signUp.getPubSignUpPath().equals(0L)) {
                return signUp;
            }
        }
        //In case we didn't find a path tagged as public path return the first defined.
        return signUpConfs.get(0);
    }

    /**
     * Load all signup confs for the given orgId and usecase from the DB.
     *
     * @param orgId   the unique ID of the organization for which the caller gets the loginsignup configuration.
     * @param usecase the SignUp conf usecase.
     * @return the signup configurations or a list with a default signup configuration.
     */
    @NotNull
    private final List<SignUpConf> loadSignUpConfs(final int usecase, final Long orgId)
            throws SQLException, JobException {
        if (orgId == null) {
            throw new JobException("No orgId was provided.");
        }
        SignUpConf searchExpr = new SignUpConf();
        searchExpr.setOrgId(orgId);
        searchExpr.setUsecase((long) usecase);
        final List<SignUpConf> signUpConfigs = getSignUpConfDao().findByPattern(searchExpr, this.connection);
        if (signUpConfigs.isEmpty()) {
            // With nothing stored, a single default config is returned, so callers never see an
            // empty list.
            return Collections.singletonList(SignUpConfRepository.findDefault());
        }
        List<SignUpConf> configs = new LinkedList<>();
        SignUpItemDao signUpItemDao = DaoFactory.get(SignUpItemDao.class);
        for (SignUpConf conf : signUpConfigs) {
            SignUpItem signUpItem = new SignUpItem();
            signUpItem.setSignUpConfId(conf.getId());
            signUpItem.setSortOrder("columnIndex");
            List<SignUpItem> signUpItems = signUpItemDao.findByPattern(signUpItem, this.connection);
            if (signUpItems.isEmpty()) {
                signUpItems = SignUpItemDao.createDefaultItems();
            }
            conf.setSignUpItems(signUpItems);
            configs.add(conf);
        }
        return configs;
    }

    /**
     * Delete all SignUpConfs for the given organization.
     *
     * @param orgId the unique ID of the organization for which the caller deletes the signup configuration.
     * @return the result of deleting the signup configurations.
     */
    public long deleteAllSignUpConfs(@NotNull final Long orgId)
            throws JobException, SQLException {
        SignUpConf searchExpr = new SignUpConf();
        searchExpr.setOrgId(orgId);
        List<SignUpConf> signUpConfigs = getSignUpConfDao().findByPattern(searchExpr, this.connection);
        int deletedSignUpItems = 0;
        // Items are deleted per config before the configs themselves, keeping no orphan items.
        for (SignUpConf conf : signUpConfigs) {
            SignUpItem signUpItem = new SignUpItem();
            signUpItem.setSignUpConfId(conf.getId());
            deletedSignUpItems += DaoFactory.get(SignUpItemDao.class).deleteByPattern(signUpItem, this.connection);
        }
        Log.info("Deleted " + deletedSignUpItems + " SignUpItem objects from DB");
        return this.orgInheritanceService.deleteConfigs(orgId, ConfigType.SIGNUP_CONFIG, this.connection);
    }
}
