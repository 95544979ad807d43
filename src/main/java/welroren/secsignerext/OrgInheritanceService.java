package welroren.secsignerext;

import static welroren.secsignerext.OrgId.forOrgId;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.Org;
import welroren.bo.OrgInheritAction;
import welroren.bo.OrgInheritConfig;
import welroren.mobile.bo.GenericUserGroup;
import welroren.user.bo.GroupTemplate;
import welroren.user.bo.UserGroup;

@Service(
        module = Module.IDSERVER,
        scope = ScopeType.STATELESS
)
public class OrgInheritanceService {

    /**
     * Holds all registered config handlers keyed by the dataprocess rights.
     */
    private static final Map<String, OrgConfigProvider> configHandlersByName = new HashMap<>();
    /**
     * Holds all registered action handlers keyed by the operation.
     */
    private static final Map<String, Set<InheritActionFactory>> actionHandlersByName = new HashMap<>();

    /**
     * Holds all registered config handlers keyed by the config type.
     */
    private static final EnumMap<ConfigType, OrgConfigProvider> configHandlersByType = new EnumMap<>(ConfigType.class);
    /**
     * Holds all registered action handlers keyed by the action type.
     */
    private static final EnumMap<SignUpType, InheritActionFactory> actionHandlersByType = new EnumMap<>(SignUpType.class);

    /**
     * All currently supported inheritable config handlers.
     * Don't forget to add your new inheritable config handler here!
     */
    private static Set<OrgConfigProvider> configHandlers = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            new OrgConfigProvider[]{
                    new SignUpConfigProvider(),
                    new IdProfileConfigHandler(),
                    new UserConfigProvider(),
                    new SignaturePortalWorkflowConfigProvider(),
                    new ReportConfigProvider(),
                    new MailConfigProvider(),
                    new SoftSignUnitConfigProvider(),
                    new RemoteSigProviderConfigProvider(),
                    new WorkflowConfigProvider(),
                    new SignatureAnnotationConfigProvider(),
                    new StripeConfigProvider(),
                    new SmsProviderConfigProvider()})));

    /**
     * All currently supported inheritable action handlers.
     * Don't forget to add your new action handler here!
     */
    private static Set<InheritActionFactory> actionHandlers = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            new SignUpTypeProvider[]{new SignUpTypeProvider()})));

    private static void reset(){
    }

    /**
     * Registers a handler for inheritable configs.
     * <b>Don't forget to add the config handler to {@link ConfigType}!!!</b>
     *
     * @param handler   the handler for the inheritable config
     * @param <T>       the config entity type
     * @param <U>       the config entity's dao type
     */
    private static <T extends BusinessObject, U extends BusinessLogic<T>>
    void registerConfigHandler(@NotNull OrgConfigProvider<T, U> handler) {
        // Every read and write dataproc right maps to exactly one provider. A right claimed twice,
        // even by the same provider's read and write sets, aborts registration.
        for(Set<String> dataProcs : Arrays.asList(handler.readPermissions(), handler.writePermissions()))
            for(String dataproc : dataProcs) {
                if (configHandlersByName.containsKey(dataproc))
                    throw new ExtensionException("A mapping already exists for dataprocess right '" + dataproc + "': " + configHandlersByName);

                configHandlersByName.put(dataproc, handler);
            }
    }

    /**
     * Registers a handler for inheritable actions.
     * @param handler   the handler for the inheritable action
     */
    protected static void registerActionHandler(InheritActionFactory handler) {
        for(String operation : handler.getOperations()) {
            // One operation may be checked by several action factories, and all of them are
            // consulted in isActionAllowed.
            actionHandlersByName.computeIfAbsent(operation, s -> new HashSet<>()).add(handler);
        }
    }

    /**
     * Checks whether the requested class is just the interface.
     * To get a instance of the interface, a DAO must use this interface as a parent/base class
     * (or implement it) to be used with the factories.
     *
     * @param interfaceClass    the interface type
     * @param class2check       the class to check
     *
     * @return  always false
     *
     * @throws ExtensionException if the class is the interface
     */
    private static boolean checkNotDirectInstance(Class<?> interfaceClass, Class<?> class2check) {
        // This only throws when the exact interface is requested. Subclasses pass and get the
        // false result.
        if (interfaceClass == class2check) {
            String implName = "?";
            if (interfaceClass.isAnnotationPresent(Implementation.class))
                implName = String.valueOf(interfaceClass.getAnnotation(Implementation.class).implementation());
            throw new ExtensionException("Cannot create instance of " + class2check + " directly. Use a config service from service layer to access the data layer: " + implName);
        }
        return false;
    }

    @Nullable
    private static <T extends BusinessObject, U extends BusinessLogic<T>>
    OrgConfigProvider<T, U> findConfigHandler(@NotNull String dataproc) {
        return configHandlersByName.get(dataproc);
    }

    @NotNull
    private static <T extends BusinessObject, U extends BusinessLogic<T>>
    OrgConfigProvider<T, U> requireConfigHandler(ConfigType configType) {
        // An unregistered type fails fast with a message rather than returning null.
        return Objects.requireNonNull(configHandlersByType.get(configType),
                () -> "No inheritable config found for " + configType);
    }

    @Nullable
    private static Set<InheritActionFactory> findActionHandlers(@NotNull String operation) {
        return actionHandlersByName.get(operation);
    }

    private static <T extends BusinessObject, U extends BusinessLogic<T>>
    boolean isRightPermitted(@NotNull ConfigRights rights,
                             @NotNull String dataprocess) {
        OrgConfigProvider<T, U> handler = findConfigHandler(dataprocess);
        // Rights with no handler are permitted. A handled right needs both read and write
        // permission.
        if (handler == null)
            return true;
        return handler.canRead(rights, dataprocess)
                && handler.canWrite(rights, dataprocess);
    }

    @NotNull
    public static <T extends BusinessObject, U extends BusinessLogic<T>>
    U createConfigInstance(@NotNull ConfigType configType) {
        OrgConfigProvider<T, U> handler = requireConfigHandler(configType);
        return BusinessLogicFactory.get(handler.getEntityClass());
    }

    @NotNull
    public static <T extends BusinessObject> BusinessLogic<T> createDaoFor(@NotNull Class<T> entityType) {
        return BusinessLogicFactory.get(entityType);
    }

    @NotNull
    private static Org getParentOrg(@NotNull Long tenantId, Connection conn) throws SQLException, JobException {
        // This throws for non-tenants, so the parent id used below is never the one of a top-level
        // org.
        if (!OrgDao.isTenant(tenantId, conn))
            throw new ConfigRuntimeException("Cannot get the parent org for tenant with ID '" + tenantId + "'. The parent org id is null.");

        Long parentId = OrgDao.findParentId(tenantId, conn);
        return DaoFactory.get(OrgDao.class)
                .findById(parentId, conn);
    }

    /**
     * Loads an org for a given id.
     *
     * @param orgId  the id of the org which should be loaded
     * @param conn   the db connection
     *
     * @return       the org if found
     */
    @NotNull
    private static Org loadOrg(@NotNull Long orgId, Connection conn) throws SQLException, JobException {
        return DaoFactory.get(OrgDao.class)
                          .findById(orgId, conn);
    }

    /**
     * Loads a tenant for a given tenant id.
     *
     * @param tenantId the tenant id which should be loaded
     * @param conn     the db connection
     *
     * @return      the tenant if found
     */
    @NotNull
    private static Org loadTenant(@NotNull Long tenantId, Connection conn) throws SQLException, JobException {
        if (!OrgDao.isTenant(tenantId, conn))
            throw new ExtensionException("Cannot load the tenant because the id '" + tenantId + "' does not belong to a tenant!");

        return DaoFactory.get(OrgDao.class)
                .findById(tenantId, conn);
    }

    private static Long findParentUserGroupId(@NotNull Long userGroupId, Connection conn) throws JobException, SQLException {
        return DaoFactory.get(UserGroupDao.class)
                .findParentGroupId(userGroupId, conn);
    }

    private static Set<OrgInheritConfig> loadInheritConfigs(@NotNull Long orgId, Connection conn) throws SQLException {
        return DaoFactory.get(OrgInheritConfigDao.class)
                .findAllByOrgId(orgId, conn);
    }

    private static Set<OrgInheritAction> loadInheritActions(@NotNull Long orgId, Connection conn) throws SQLException, JobException {
        return DaoFactory.get(OrgInheritActionDao.class)
                .findAllByOrgId(orgId, conn);
    }

    private static OrgInheritAction loadInheritAction(@NotNull Long orgId,
                                                      @NotNull SignUpType type,
                                                      Connection conn) throws JobException, SQLException {
        return DaoFactory.get(OrgInheritActionDao.class)
                .findByOrgIdAndType(orgId, type, conn);
    }

    private static OrgInheritConfig loadInheritConfig(@NotNull Long orgId,
                                                      @NotNull ConfigType type,
                                                      Connection conn) throws SQLException, JobException {
        return DaoFactory.get(OrgInheritConfigDao.class)
                .findByOrgIdAndType(orgId, type, conn);
    }

    private static List<OrgInheritConfig> loadInheritConfigList(@NotNull Long orgId,
                                                                @NotNull ConfigType type,
                                                                Connection conn) throws SQLException, JobException {
        return DaoFactory.get(OrgInheritConfigDao.class)
                .listByOrgIdAndType(orgId, type, conn);
    }

    private static <T extends BusinessObject, U extends BusinessLogic<T>>
    ConfigRights resolveConfigRights(@NotNull Org tenant,
                                     @NotNull ConfigType configType,
                                     Connection conn) throws SQLException, JobException {
        return ConfigRights.of(resolveInheritConfig(tenant, configType, conn));
    }

    /**
     * Collects all registered handlers for inheritable configs and the actions.
     * <b>Don't forget to add new inheritable configs!!!</b>
     * Each new inheritable config has to create a new OrgConfigProvider and has to register the handler.
     */
    @SuppressWarnings("unchecked")
    public static <T extends BusinessObject, U extends BusinessLogic<T>> void registerHandlers() {
        // make sure, all inheritable config names have handlers implemented
        if(ConfigType.values().length > configHandlers.size())
            throw new ExtensionException("More names for inheritable configs are defined as inheritable configs are implemented.");
        if(ConfigType.values().length < configHandlers.size())
            throw new ExtensionException("More inheritable configs are implemented as inheritable config names are defined.");

        for(OrgConfigProvider<T, U> configProvider : configHandlers) {
            // configHandlersByType is filled here...
            configHandlersByType.put(configProvider.getConfigType(), configProvider);
            registerConfigHandler(configProvider);

            // prevent users from creating a dao for a config by accident when using DaoFactory.get
            if (configProvider.isCacheable()){
                Class<U> repositoryClass = configProvider.getRepositoryClass();
                DaoFactory.get(configProvider.getRepositoryClass(), c -> checkNotDirectInstance(repositoryClass, c));
            }
        }

        // make sure, all inheritable action names have handlers implemented
        if(SignUpType.values().length > actionHandlers.size())
            throw new ExtensionException("More names for inheritable actions are defined as inheritable actions are implemented.");
        if(SignUpType.values().length < actionHandlers.size())
            throw new ExtensionException("More inheritable actions are implemented as inheritable action names are defined.");

        for(InheritActionFactory factory : actionHandlers) {
            // actionHandlersByType is filled here...
            actionHandlersByType.put(factory.getActionType(), factory);
            registerActionHandler(factory);
        }
    }

    @NotNull
    private static Set<OrgInheritConfig> defaultConfigs(@NotNull Long orgId) {
        return configHandlers.stream()
                .map(provider -> provider.createDefaultConfig(orgId))
                .collect(Collectors.toSet());
    }

    /**
     * Creates the default inheritable actions.
     *
     * @param orgId     the org or tenant id
     *
     * @return      the default inheritable actions
     */
    @NotNull
    private static Set<OrgInheritAction> defaultActions(Long orgId) {
        return actionHandlers.stream()
                .map(factory -> factory.createInheritAction(orgId))
                .collect(Collectors.toSet());
    }

    /**
     * Collects all the available config settings in the respective order, i.e.:
     *  - First, the settings is taken from the tenant,
     *  - If not found, then the setting is taken from the org,
     *  - If not found, then the default setting is taken.
     *
     * @param org    the tenant for which the config should be loaded
     * @param conn   the db connection
     *
     * @return      a collection of all the current settings
     */
    @NotNull
    private Set<OrgInheritConfig> collectConfigs(@NotNull Org org, Connection conn) throws SQLException, JobException {
        Set<OrgInheritConfig> defaults = defaultConfigs(org.getId());
        Set<OrgInheritConfig> own = loadInheritConfigs(org.getId(), conn);

        // Own settings take precedence as a whole set. Defaults only fill in config types that are
        // missing from that set.
        if (!own.isEmpty())
            // 1st order: return own settings
            return CollectionUtil.union(own, defaults);

        Set<OrgInheritConfig> orgConfigs = Collections.emptySet();

        if (org.getParentId() != null)
            orgConfigs = loadInheritConfigs(org.getParentId(), conn);

        if (!orgConfigs.isEmpty()){
            // update the org
            orgConfigs.forEach(c -> c.setOrgId(org.getId()));

            // 2nd order: if no own setting is defined, return settings from org
            return CollectionUtil.union(orgConfigs, defaults);
        }

        // 3rd order: no settings have been defined anywhere, return default settings
        return defaults;
    }

    /**
     * Collects all the actions in the respective order, i.e.:
     *  - First, the actions from the tenant,
     *  - If not found, then the actions from the org,
     *  - If not found, then the default actions are provided.
     *
     * @param org    the tenant for which the config should be loaded
     * @param conn   the db connection
     *
     * @return      a collection of all the current settings
     */
    @NotNull
    private Set<OrgInheritAction> collectActions(@NotNull Org org, Connection conn) throws SQLException, JobException {
        Set<OrgInheritAction> defaults = defaultActions(org.getId());
        Set<OrgInheritAction> own = loadInheritActions(org.getId(), conn);

        if (!own.isEmpty())
            // 1st order: return own settings
            return CollectionUtil.union(own, defaults);

        Set<OrgInheritAction> orgActions = own;

        if (org.getParentId() != null) {
            orgActions = loadInheritActions(org.getParentId(), conn);
            orgActions.forEach(action -> action.setOrgId(org.getId()));
        }

        if (!orgActions.isEmpty())
            // 2nd order: if no own setting is defined, return settings from org
            return CollectionUtil.union(orgActions, defaults);

        // 3rd order: no settings have been defined anywhere, return default settings
        return defaults;
    }

    /**
     * Returns the currently available inheritable actions and configs.
     *
     * @param orgId  the org or tenant id
     * @param conn   the db connection
     *
     * @return      a view of the current inheritable actions and configs
     */
    public OrgInheritanceView getOrgInheritance(@NotNull Long orgId, Connection conn) throws SQLException, JobException {
        Org org = loadOrg(orgId, conn);

        Set<OrgInheritConfig> configs = collectConfigs(org, conn);
        Set<OrgInheritAction> actions = collectActions(org, conn);

        return OrgInheritanceView.of(org.getId(), org.getParentId(), configs, actions);
    }

    public void updateTenantConfig(@NotNull Long tenant,
                                   @NotNull List<ConfigRights> configRights,
                                   @NotNull List<ConfigActionUpdate> actionSettings,
                                   Connection conn) throws SQLException, JobException {
        Objects.requireNonNull(tenant, "Cannot update tenant config. TenantId is null.");

        OrgInheritConfigDao configDao = DaoFactory.get(OrgInheritConfigDao.class);
        for(ConfigRights right : configRights){
            // This is an upsert per config type. Config types not listed keep their existing rows.
            OrgInheritConfig dbSettings = configDao.findByOrgIdAndType(tenant, right.getConfigType(), conn);
            if(dbSettings != null){
                // update existing settings row
                configDao.updateValues(tenant, right.getConfigType(),
                        right.isReadAllowed(), right.isWriteAllowed(),
                        right.isModifiable(), conn);
            } else{
                // insert new settings into db
                configDao.insertValues(tenant, right.getConfigType(),
                        right.isReadAllowed(), right.isWriteAllowed(),
                        right.isModifiable(), conn);
            }
        }

        OrgInheritActionDao actionDao = DaoFactory.get(OrgInheritActionDao.class);
        // TODO check if that is really always the case that the user wants to drop all action rows
        // drop all existing action rows
        actionDao.deleteByOrgId(tenant, conn);
        for(ConfigActionUpdate row : actionSettings){
            actionDao.insertAction(tenant, row.getActionType(), row.getValue(), conn);
        }

        reset();
        // Caches are flushed after the writes so that readers do not keep stale rights.
        refreshOrgCaches(tenant);
        OrgCache.getInstance().evict(tenant);
    }

    public void copyConfigToTenant(@NotNull Long orgId, @NotNull Long tenantId, Connection conn) throws SQLException, JobException, ServiceException {
        Objects.requireNonNull(orgId, "Cannot copy config for inheriting configs. OrgId is null.");
        Objects.requireNonNull(tenantId, "Cannot copy config for inheriting configs. TenantId is null.");

        Org org = loadOrg(orgId, conn);
        // The source must be a top-level org and the target its direct tenant.
        if (org.getParentId() != null)
            throw new ServiceException("Cannot copy the configs from the org to the tenant. The org is a tenant itself.");

        Org tenant = loadTenant(tenantId, conn);
        if (tenant.getParentId() == null)
            throw new ServiceException("Cannot copy the configs from the org to the tenant. The tenant is not a tenant.");
        else if (!Objects.equals(tenant.getParentId(), org.getId()))
            throw new ServiceException("Cannot copy the configs from the org to the tenant. The tenant '" + tenant.getId() + "' is not a tenant of the org '" + org.getId() + "'.");

        OrgInheritConfigDao configDao = DaoFactory.get(OrgInheritConfigDao.class);
        // The parent's rows are copied to the tenant by insert; the org keeps its own.
        for(OrgInheritConfig config : configDao.findAllByOrgId(orgId, conn)) {
            config.setOrgId(tenantId);
            try {
                configDao.insert(config, conn);

            } catch (ScheduleException e) {
                throw new JobException(e.getMessage(), e);
            }
        }

        OrgInheritActionDao actionDao = DaoFactory.get(OrgInheritActionDao.class);
        for(OrgInheritAction action : actionDao.findAllByOrgId(orgId, conn)) {
            action.setOrgId(tenantId);
            try {
                actionDao.insert(action, conn);
            } catch (ScheduleException e) {
                throw new JobException(e.getMessage(), e);
            }
        }
    }

    /**
     * Resolves which settings should hold for the requested InheritConfig.
     *
     * @param tenant the tenant for which the inheritable config should be loaded
     * @param configType the config name of the inheritable config setting
     * @param conn the db connection
     *
     * @return the inheritable config setting which should be used
     */
    @NotNull
    private static OrgInheritConfig resolveInheritConfig(@NotNull Org tenant,
                                                         @NotNull ConfigType configType,
                                                         Connection conn) throws JobException, SQLException {
        // Lookup order is the tenant's own row, then the parent's row, then the provider default
        // for the tenant.
        OrgInheritConfig dbSettings = loadInheritConfig(tenant.getId(), configType, conn);
        if (dbSettings != null)
            return dbSettings;

        if (tenant.getParentId() != null)
            dbSettings = loadInheritConfig(tenant.getParentId(), configType, conn);
        if (dbSettings != null)
            return dbSettings;

        // return the default, if no inherit settings have
        // been defined for this tenant
        return requireConfigHandler(configType).createDefaultConfig(tenant.getId());
    }

    /**
     * Returns the settings which should be taken for this rights.
     *
     * @param tenant the tenant for which the config should be loaded
     * @param configType the config name which should be checked
     * @param conn the db connection
     *
     * @return      the list of Configs at the tenant or its parent org
     */
    @NotNull
    private static List<OrgInheritConfig> resolveInheritConfigList(Org tenant, ConfigType configType, Connection conn) throws JobException, SQLException {
        List<OrgInheritConfig> tenantConfigs = loadInheritConfigList(tenant.getId(), configType, conn);
        if (!tenantConfigs.isEmpty())
            return tenantConfigs;

        // The parent list is used only when the tenant has none, and the two lists are never
        // merged.
        if (tenant.getParentId() != null)
            return loadInheritConfigList(tenant.getParentId(), configType, conn);

        return Collections.emptyList();
    }

    /**
     * Checks, if a action is allowed for a tenant by looking up the inheritable actions.
     *
     * @param  operation   the export operation
     * @param  tenantId    the id of the tenant in which the export should be checked
     * @param  conn     the db connection
     *
     * @return true if the action is allowed
     */
    public static boolean isActionAllowed(@NotNull String operation,
                                          @NotNull Long tenantId,
                                          Connection conn) {
        // Non-tenants are never restricted by inheritable actions.
        if (!OrgDao.isTenant(tenantId, conn))
            return true;

        Set<InheritActionFactory> factories = findActionHandlers(operation);
        // Operations without a registered action factory are allowed.
        if(factories == null || factories.isEmpty())
            return true;

        for(InheritActionFactory factory : factories) {
            OrgInheritAction settings;
            try {
                // A database error denies the action, while a missing row allows it.
                settings = loadInheritAction(tenantId, factory.getActionType(), conn);
            } catch(JobException | SQLException ex) {
                Log.error(ex);

                // deny on error
                return false;
            }

            // found no settings -> therefore allow
            if (settings == null || !AccessChecker.isAllowed(settings.getValue()))
                continue;

            return false;
        }

        return true;
    }

    /**
     * Checks, if the datapcoess right has the permissions which are needed
     * for this export in a tenant by looking up the inheritable configs.
     *
     * @param  dataproc  the dataproc right which should be checked
     * @param  tenantId  the id of the tenant in which the export
     *                            should be checked
     * @param  conn      the db connection
     *
     * @return true if the data process right is allowed
     */
    public static <T extends BusinessObject, U extends BusinessLogic<T>>
    boolean isConfigAllowed(@NotNull String dataproc,
                            @NotNull Long tenantId,
                            Connection conn) {
        // Non-tenants and unhandled dataproc rights are always allowed.
        if (!OrgDao.isTenant(tenantId, conn))
            return true;

        OrgConfigProvider<T, U> provider = findConfigHandler(dataproc);

        // no inheritable config handles this dataproc right
        if (provider == null)
            return true;

        OrgInheritConfig config;
        try {
            config = loadInheritConfig(tenantId, provider.getConfigType(), conn);
        } catch (JobException | SQLException ex) {
            Log.error(ex);

            // deny on error
            return false;
        }

        // Unlike actions, a tenant without a stored config row is denied.
        if (config == null) {
            // deny if no config for the org is found
            return false;
        }

        // check if dataproc right is denied
        if (!isRightPermitted(ConfigRights.of(config), dataproc)) {
            return false;
        }

        return true;
    }

    private <T extends BusinessObject, U extends BusinessLogic<T>>
    T inheritValue(T value, OrgConfigProvider<T, U> provider, ConfigRights rights, @NotNull Long tenantId, Connection conn) throws JobException, SQLException {
        // A modifiable tenant that already has its own value keeps it whole, and no field
        // inheritance is applied.
        if(rights.isModifiable() && value != null) {
            // the value does exist in the tenant and should be used, return value
            return value;
        }

        // start from the default value
        T parentValue = provider.findById(tenantId);

        for(OrgInheritConfig c : resolveInheritConfigList(loadTenant(tenantId, conn), provider.getConfigType(), conn)) {
            String dataproc = c.getDataproc();
            int iDot = dataproc.indexOf('.');
            // Dataproc names without a dot do not name a field, so they are skipped.
            if (iDot < 0)
                continue;
            String fieldName = dataproc.substring(iDot+1);

            // inherit a single attribute value using reflection
            setAttribute(parentValue, c.getValue(), fieldName);
        }
        return applySingle(provider, parentValue, tenantId, conn);
    }

    /**
     * Gets a object in the respective order, i.e.:
     *  - First, the object is taken from the tenant,
     *  - If not found, then the object is taken from the org,
     *  - If not found, then the default object is returned which is set by the config handler.
     *
     * The object must be the same within the org/tenant (i.e. cannot be a list).
     *
     * @param orgOrTenantId        the org or tenant id for which the item should be loaded
     * @param getter              the getter to return the requested object
     * @param configType          the config name, for which a object should be returned
     * @param conn                the db connection
     * @param <T>                 the type of the returned object
     *
     * @return      the object for the org or a inheriting object
     *
     * @throws ConfigRuntimeException    when the db connection is not valid anymore
     */
    public <T extends BusinessObject, U extends BusinessLogic<T>>
    T getConfigValue(@NotNull Long orgOrTenantId, @NotNull ConfigType configType, @NotNull Function<OrgId, T> getter, Connection conn) throws SQLException, JobException {
        Objects.requireNonNull(orgOrTenantId, ()-> "Cannot get config '" + configType + "'. OrgId is null.");
        Objects.requireNonNull(configType, ()-> "Cannot get config '" + configType + "'. ConfigName is null.");
        Objects.requireNonNull(getter, ()-> "Cannot get config '" + configType + "'. ConfigSupplier is null.");

        // Plain orgs read their own value directly. The inheritance rules below apply only to
        // tenants.
        if(!OrgDao.isTenant(orgOrTenantId, conn))
            return getter.apply(forOrgId(orgOrTenantId));

        Long tenantId = orgOrTenantId;
        Org tenant = loadTenant(tenantId, conn);
        Org parentOrg = getParentOrg(tenantId, conn);
        ConfigRights configRights = resolveConfigRights(tenant, configType, conn);
        OrgConfigProvider<T, U> provider = requireConfigHandler(configType);

        // request is from tenant, for the tenant there are different rights how to decide what to return as a config object
        if (configRights.isInherited()) {
            if (!configRights.isModifiable()) {
                T parentValue = getter.apply(forOrgId(parentOrg.getId()));
                return applySingle(provider, parentValue, tenantId, conn);
            } else {
                T tenantValue = getter.apply(forOrgId(tenantId));
                if (tenantValue == null) {
                    T parentValue = getter.apply(forOrgId(parentOrg.getId()));
                    return applySingle(provider, parentValue, tenantId, conn);
                }
                return tenantValue;
            }
        } else if (configRights.isFieldInherited()) {
            return inheritValue(getter.apply(forOrgId(tenantId)), provider, configRights, tenantId, conn);

        }

        if (configRights.isModifiable()) {
            T tenantValue = getter.apply(forOrgId(tenantId));
            if (tenantValue != null) {
                return tenantValue;
            }
        }
        // The fallback is the provider default for the tenant, not the parent's value.
        return applySingle(provider, provider.findById(tenantId), tenantId, conn);
    }

    /**
     * Uses the object to find the org/tenant id and search for the object in the database
     * before returning it for the org.
     *
     * @param orgOrTenantId        the org or tenant id for which the item should be loaded
     * @param configType          the config name, for which a object should be returned
     * @param conn                the db connection
     * @param <T>                 the class of the configs
     *
     * @return      the object of the org or a inheriting object
     *
     * @throws ConfigRuntimeException    when the db connection is not valid anymore
     */
    public <T extends BusinessObject, U extends BusinessLogic<T>>
    T getConfigObject(@NotNull Long orgOrTenantId, @NotNull ConfigType configType, Connection conn) throws SQLException, JobException {
        Objects.requireNonNull(orgOrTenantId, ()-> "Cannot get config '" + configType + "' by orgid. OrgOrTenantId is null.");
        Objects.requireNonNull(configType, ()-> "Cannot get config '" + configType + "' by orgid. ConfigName is null.");

        OrgConfigProvider<T, U> provider = requireConfigHandler(configType);
        BusinessLogic<T> bl = createConfigInstance(configType);

        Function<OrgId, T> getter = (orgId) -> {
            try {
                return loadConfigValue(provider, orgId, bl, conn);
            } catch (SQLException | JobException ex) {
                throw new ConfigRuntimeException(ex.getMessage(), ex);
            }
        };

        return getConfigValue(orgOrTenantId, configType, getter, conn);
    }

    private <T extends BusinessObject, U extends BusinessLogic<T>>
    T loadConfigValue(OrgConfigProvider<T, U> provider, OrgId lookupOrgId, BusinessLogic<T> bl, Connection conn) throws SQLException, JobException {
        T entity = provider.newEntity();
        setAttributesFromLong(entity, lookupOrgId.getOrgId(), provider.getOrgIdFieldNames());

        List<T> values = bl.findByPattern(entity, conn);

        // Resolve receives the provider default as a supplier, so the default is only built when
        // needed.
        return BusinessLogic.resolve(values, provider.getConfigType().getLabel(), lookupOrgId.getOrgId(),
                () -> provider.findById(lookupOrgId.getOrgId()));
    }

    /**
     * Gets an object by its config id.
     * If the config does not belong to the org/tenant itself but to the parent org of the tenant,
     * then it is only returned if the tenant inherits the config or is allowed to modify it.
     *
     * @param configId     the id of the config
     * @param orgId          the id of the org/tenant where the config should be stored in
     * @param configType       the config name of the object to search for
     * @param conn         the db connection
     * @param <T>          the class of the configs
     *
     * @throws ConfigRuntimeException    when the db connection is not valid anymore
     */
    @Nullable
    public <T extends BusinessObject, U extends BusinessLogic<T>>
    T getConfigById(@NotNull Long configId, @NotNull Long orgId,
                              @NotNull ConfigType configType, Connection conn) throws SQLException, JobException, ServiceException {
        Objects.requireNonNull(configId, ()-> "Cannot get config '" + configType + "' by config id. ConfigId is null.");
        Objects.requireNonNull(orgId, ()-> "Cannot get config '" + configType + "' by config id. OrgId is null.");
        Objects.requireNonNull(configType, ()-> "Cannot get config '" + configType + "' by config id. ConfigName is null.");

        OrgConfigProvider<T, U> provider = requireConfigHandler(configType);

        BusinessLogic<T> bl = createConfigInstance(configType);
        T value = bl.findById(configId, conn);
        if (value == null)
            return null;

        // checkOwningOrg throws when the row belongs neither to this org nor to the tenant's
        // parent. A false result therefore always means the row is parent-owned.
        if(checkOwningOrg(value, orgId, provider, conn))
            return applySingle(provider, value, orgId, conn);

        ConfigRights rights = resolveConfigRights(loadTenant(orgId, conn), configType, conn);
        // A parent-owned row is hidden from the tenant unless the tenant inherits it or may modify
        // it.
        if (!rights.isInherited() && !rights.isModifiable())
            return null;
        return applySingle(provider, value, orgId, conn);
    }

    /**
     * Gets the object based on an object pattern using a lookup pattern.
     * The lookup pattern is used to get the target object with {@link BusinessLogic#findByPattern(BusinessObject, Connection)}.
     * If the requested <code>pattern</code> contain an orgId (or any defined field for checking the org id),
     * then they are ignored and replaced with the passed orgId.
     *
     * @param orgId        the id of the org/tenant for which the config should be returned
     * @param configType    the config name of the object to search for
     * @param pattern      the search pattern for searching in the DAO
     * @param conn         the db connection
     * @param <T>          the class of the configs
     *
     * @throws ConfigRuntimeException    when the db connection is not valid anymore
     */
    @Nullable
    public <T extends BusinessObject, U extends BusinessLogic<T>>
    T getConfigByPattern(@NotNull Long orgId, @NotNull ConfigType configType, @NotNull T pattern, Connection conn) throws SQLException, JobException, ServiceException {
        Objects.requireNonNull(orgId, ()-> "Cannot get config list '" + configType + "' by pattern. OrgId is null.");
        Objects.requireNonNull(configType, ()-> "Cannot get config list '" + configType + "' by pattern. ConfigName is null.");
        Objects.requireNonNull(pattern, ()-> "Cannot get config list '" + configType + "' by pattern. Pattern is null.");

        return CollectionUtil.firstOrNull(getConfigListByPattern(orgId, configType, pattern, conn));
    }

    /**
     * Gets an object list based on a config handler.
     * If the requested <code>orgOrTenantId</code> is a tenant,
     * then a config list is collected based on the available options from the inherit configs of the tenant.
     * Otherwise, the original config list is returned.
     * The additional objects in the list can be loaded by a config type handler provided from the inheriting config.
     *
     * @param orgOrTenantId        the org or tenant id for which the item should be loaded
     * @param configType          the config name, for which a object should be returned
     * @param handler             the handler to return the requested object list
     * @param conn                the db connection
     * @param <T>                 the class of the configs
     *
     * @return      the configs for the org
     *
     * @throws ConfigRuntimeException    when the db connection is not valid anymore
     */
    @NotNull
    public <T extends BusinessObject, U extends BusinessLogic<T>>
    List<T> getConfigList(@NotNull Long orgOrTenantId, @NotNull ConfigType configType,
                          @NotNull Function<OrgId, List<T>> handler, Connection conn) throws SQLException, JobException, ServiceException {
        Objects.requireNonNull(orgOrTenantId, ()-> "Cannot get config list '" + configType + "'. OrgId is null.");
        Objects.requireNonNull(configType, ()-> "Cannot get config list '" + configType + "'. ConfigName is null.");
        Objects.requireNonNull(handler, ()-> "Cannot get config list '" + configType + "'. ConfigSupplier is null.");

        if(!OrgDao.isTenant(orgOrTenantId, conn))
            return handler.apply(forOrgId(orgOrTenantId));

        Long tenantId = orgOrTenantId;
        Org tenant = loadTenant(tenantId, conn);
        Org parentOrg = getParentOrg(tenantId, conn);

        ConfigRights configRights = resolveConfigRights(tenant, configType, conn);
        OrgConfigProvider<T, U> provider = requireConfigHandler(configType);

        // request from tenant, for the tenant there are different rights how to decide what to return as config list
        if (configRights.isInherited()) {
            if (!configRights.isModifiable()) {
                // eager return for tenant, not overwriting
                return applyList(provider, handler.apply(forOrgId(parentOrg.getId())), tenantId, conn);
            } else {
                // collect for tenant with overwriting

                if (!configRights.hasOwnConfig()) // TODO check
                    return applyList(provider, handler.apply(forOrgId(parentOrg.getId())), tenantId, conn);

                return handler.apply(forOrgId(tenantId));
            }
        }

        if (configRights.isFieldInherited()){
            // currently the only distinction for this type of permissions
            // is to delete a inherit config and then get the parent
        }

        if (configRights.isDeleteAllowed()){
            // currently the only distinction for this type of permissions
            // is to delete a inherit config and then get the parent
        }

        // return tenant config list
        if (configRights.isModifiable()) {
            return handler.apply(forOrgId(tenantId));
        }

        // A tenant without inheritance or modify rights gets the provider's list for the tenant,
        // adapted to the tenant.
        return applyList(provider, provider.listByOrgId(tenantId), tenantId, conn);
    }

    /**
     * Gets an object list based on a object pattern.
     * If the requested <code>pattern</code> contain an orgId (or any defined field for checking the org id),
     * then they are ignored and replaced with the passed orgOrTenantId when getting the config objects.
     *
     * @param orgOrTenantId        the id of the org/tenant for which the config should be returned
     * @param configType          the class of the configs
     * @param pattern             the search pattern for searching in the DAO
     * @param conn                the db connection
     * @param <T>                 the class of the configs
     *
     * @return      the configs for the org
     *
     * @throws ConfigRuntimeException    when the db connection is not valid anymore
     */
    public <T extends BusinessObject, U extends BusinessLogic<T>>
    List<T> getConfigListByPattern(@NotNull Long orgOrTenantId, @NotNull ConfigType configType,
                                   @NotNull T pattern, Connection conn) throws SQLException, JobException, ServiceException {
        Objects.requireNonNull(orgOrTenantId, ()-> "Cannot get config list '" + configType + "' by pattern. OrgId is null.");
        Objects.requireNonNull(configType, ()-> "Cannot get config list '" + configType + "' by pattern. ConfigName is null.");
        Objects.requireNonNull(pattern, ()-> "Cannot get config list '" + configType + "' by pattern. Pattern is null.");

        // The caller's pattern is mutated. Its org fields are overwritten with each org id the
        // lookup is called for.
        Function<OrgId, List<T>> handler = (orgId) -> {
            try {
                remapOrgFields(pattern, orgId.getOrgId(), requireConfigHandler(configType));
                return (List<T>)(List<?>)(createConfigInstance(configType)).findByPattern(pattern, conn);
            } catch (SQLException ex) {
                throw new ConfigRuntimeException(ex.getMessage(), ex);
            }
        };

        return getConfigList(orgOrTenantId, configType, handler, conn);
    }

    /**
     * Gets an long value from an config.
     * To get the correct long value, the same behaviour as with <code>getConfig</code> is used.
     * An defined object pattern must not be used with this method.
     * If the value is needed in the org, then the correct org becomes used.
     * If the long value is needed in a tenant, it depends on how the inheritable configs are set for that tenant.
     * See <code>getConfig</code> for more documentation how the long value could become returned.
     *
     * @param orgOrTenantId        the id of the org/tenant for which the config should be returned
     * @param configType          the config name to use for the long value
     * @param handler             the handler to get the long value for the requested org
     * @param conn                the db connection
     * @param <T>                 the class of the object
     *
     * @return      the long value
     *
     * @throws ConfigRuntimeException    when the db connection is not valid anymore
     */
    public <T extends BusinessObject, U extends BusinessLogic<T>> long getConfigLong(@NotNull Long orgOrTenantId,
                                   @NotNull ConfigType configType, @NotNull Function<OrgId, Long> handler, Connection conn) throws SQLException, JobException {
        return getConfigRaw(orgOrTenantId, configType, handler, conn);
    }

    /**
     * Gets an String value from an config.
     * To get the correct String value, the same behaviour as with <code>getConfig</code> is used.
     * An defined object pattern must not be used with this method.
     * If the value is needed in the org, then the correct org becomes used.
     * If the String value is needed in a tenant, it depends on how the inheritable configs are set for that tenant.
     * See <code>getConfig</code> for more documentation how the String value could become returned.
     *
     * @param orgOrTenantId        the id of the org/tenant for which the config should be returned
     * @param configType          the config name to use for the String value
     * @param handler             the handler to get the String value for the requested org
     * @param conn                the db connection
     * @param <T>                 the class of the object
     *
     * @return      the String value
     *
     * @throws ConfigRuntimeException    when the db connection is not valid anymore
     */
    public <T extends BusinessObject, U extends BusinessLogic<T>> String getConfigString(@NotNull Long orgOrTenantId,
                                       @NotNull ConfigType configType, @NotNull Function<OrgId, String> handler, Connection conn) throws SQLException, JobException {
        return getConfigRaw(orgOrTenantId, configType, handler, conn);
    }

    private <T extends BusinessObject, U extends BusinessLogic<T>, V>
    V getConfigRaw(@NotNull Long orgOrTenantId, @NotNull ConfigType configType,
                   @NotNull Function<OrgId, V> handler, Connection conn) throws SQLException, JobException {
        Objects.requireNonNull(orgOrTenantId, ()-> "Cannot get value from config '" + configType + "'. OrgId is null.");
        Objects.requireNonNull(configType, ()-> "Cannot get value from config '" + configType + "'. ConfigName is null.");
        Objects.requireNonNull(handler, ()-> "Cannot get value from config '" + configType + "'. ConfigSupplier is null.");

        if(!OrgDao.isTenant(orgOrTenantId, conn))
            return handler.apply(forOrgId(orgOrTenantId));

        Long tenantId = orgOrTenantId;
        Org tenant = loadTenant(tenantId, conn);
        Org parentOrg = getParentOrg(tenantId, conn);
        ConfigRights configRights = resolveConfigRights(tenant, configType, conn);

        // request to tenant, use value from parent org when the tenant is not allowed to modify
        if (configRights.isInherited() && !configRights.isModifiable()) {
            return handler.apply(forOrgId(parentOrg.getId()));
        }

        // request to parent org, or tenant is allowed to modify
        return handler.apply(forOrgId(tenantId));
    }

    /**
     * Loads a single config entity.
     * Uses unchecked exceptions.
     *
     * @param orgId      the id of the org
     * @param configType   the class of the configs
     * @param conn       the db connection
     * @param <T>        the class of the configs

     * @throws ConfigRuntimeException    when the db connection is not valid anymore
     */
    public <T extends BusinessObject> T getConfigUnchecked(@NotNull Long orgId, @NotNull ConfigType configType, Connection conn) {
        try {
            return loadConfig(orgId, configType, conn);
        } catch (ServiceException | SQLException | JobException ex) {
            throw new ConfigRuntimeException(ex.getMessage(), ex);
        }
    }

    private <T extends BusinessObject, U extends BusinessLogic<T>>
    T loadConfig(@NotNull Long orgId, @NotNull ConfigType configType, Connection conn) throws ServiceException, SQLException, JobException {
        Objects.requireNonNull(orgId, ()-> "Cannot get config '" + configType + "'. OrgId is null.");
        Objects.requireNonNull(configType, ()-> "Cannot get config '" + configType + "'. ConfigName is null.");

        OrgConfigProvider<T, U> provider = requireConfigHandler(configType);

        // if not a tenant, return the config of the org
        if (!OrgDao.isTenant(orgId, conn))
            return provider.findById(orgId);

        Long tenantId = orgId;
        Org tenant = loadTenant(tenantId, conn);
        T tenantValue = provider.findById(tenantId);
        ConfigRights rights = resolveConfigRights(tenant, configType, conn);
        if (rights.isFieldInherited())
            return inheritValue(tenantValue, provider, rights, tenantId, conn);
        return applySingle(provider, tenantValue, tenantId, conn);
    }

    /**
     * Inserts a config with default values for the provided org/tenant.
     * Throws an error if the org/tenant is not allowed to update the requested config object in the DAO.
     *
     * @param orgOrTenantId        the id of the org/tenant for which the config should be inserted
     * @param configType          the class of the entity
     * @param conn                the db connection
     * @param <T>                 the class of the configs
     * @param <U>                 the class of the DAO for the entity
     *
     * @throws ConfigRuntimeException    when the db connection is not valid anymore
     */
    public <T extends BusinessObject, U extends BusinessLogic<T>>
    void insertOrgConfig(@NotNull Long orgOrTenantId, ConfigType configType, Connection conn) throws SQLException, JobException, ServiceException {
        Objects.requireNonNull(orgOrTenantId, ()-> "Cannot insert config '" + configType + "' for org. OrgId is null.");
        Objects.requireNonNull(configType, ()-> "Cannot insert config '" + configType + "' for org. ConfigName is null.");

        OrgConfigProvider<T, U> provider = requireConfigHandler(configType);
        T entity = provider.findById(orgOrTenantId);

        // Plain orgs insert without any rights check, while tenants must pass ensureModifiable.
        if (!OrgDao.isTenant(orgOrTenantId, conn)) {
            try {
                BusinessLogic<T> logic = createConfigInstance(configType);
                logic.insert(entity, conn);
            } catch (ScheduleException | JobException | SQLException e){
                throw new ConfigRuntimeException(e.getMessage(), e);
            }
            return;
        }

        // check, if org is allowed to update config
        ensureModifiable(orgOrTenantId, configType, conn);

        try {
            BusinessLogic<T> logic = createConfigInstance(configType);
            logic.insert(entity, conn);
        } catch (ScheduleException | JobException | SQLException e) {
            throw new ConfigRuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Inserts a config object.
     * Checks that the org id of the entity matches the org/tenant before the entity is inserted.
     * Check, if the org/tenant is allowed to update the requested config object.
     *
     * @param orgOrTenantId        the id of the org/tenant for which the config should be inserted
     * @param configType          the class of the entity
     * @param entity              the entity to add to the DAO
     * @param conn                the db connection
     * @param <T>                 the class of the configs
     *
     * @throws ConfigRuntimeException    when the db connection is not valid anymore
     */
    public <T extends BusinessObject>
    void insertConfig(@NotNull Long orgOrTenantId, @NotNull ConfigType configType,
                      T entity, Connection conn) throws SQLException, JobException, ServiceException {
        insertConfigWith(orgOrTenantId, configType, entity, (orgId, value) -> {
            try {
                BusinessLogic<T> logic = createConfigInstance(configType);
                logic.insert(value, conn);
            } catch (ScheduleException | JobException | SQLException e) {
                throw new ConfigRuntimeException("Cannot insert a new instance of config " + configType + ": " + e.getMessage(), e);
            }
        }, conn);
    }

    /**
     * Inserts a config object with a custom inserter.
     * The provided <code>inserter</code> is responsible by itself to check for the userGroupList as well as increasing
     * the correct ID of the object after inserting it into the DAO.
     *
     * @param orgOrTenantId        the id of the org/tenant for which the config should be inserted
     * @param configType          the class of the entity
     * @param entity              the entity to insert into the dataprocess
     * @param inserter            the inserter, which handles the insert of the entity into the DAO
     * @param conn                the db connection
     * @param <T>                 the class of the configs
     * @param <U>                 the class of the DAO for the entity
     *
     * @throws ConfigRuntimeException    when the db connection is not valid anymore
     */
    public <T extends BusinessObject, U extends BusinessLogic<T>>
    void insertConfigWith(@NotNull Long orgOrTenantId, @NotNull ConfigType configType,
                          T entity, EntityConsumer<OrgId, T> inserter, Connection conn) throws SQLException, JobException, ServiceException {
        Objects.requireNonNull(orgOrTenantId, ()-> "Cannot insert config '" + configType + "'. OrgId is null.");
        Objects.requireNonNull(configType, ()-> "Cannot insert config '" + configType + "'. ConfigName is null.");
        Objects.requireNonNull(entity, ()-> "Cannot insert config '" + configType + "'. Pattern is null.");
        Objects.requireNonNull(inserter, ()-> "Cannot insert config '" + configType + "'. Inserter is null.");

        // Only auto-id configs can be inserted here, because tenant copies rely on generated ids.
        if (!entity.usesAutoId())
            throw new ExtensionException("Cannot insert new config " + configType + " because it does not use auto id generation.");

        OrgConfigProvider<T, U> provider = requireConfigHandler(configType);
        // The entity may not carry another org's id. A null org field is allowed and is filled in
        // later.
        checkOrgIdMatches(entity, orgOrTenantId, provider, conn);

        if (!OrgDao.isTenant(orgOrTenantId, conn)) {
            inserter.accept(forOrgId(orgOrTenantId), entity);
            return;
        }

        Long tenantId = ensureModifiable(orgOrTenantId, configType, conn);
        Org tenant = loadTenant(tenantId, conn);
        ConfigRights rights = resolveConfigRights(tenant, configType, conn);

        // The first write by a tenant forks the parent's config, so the new row joins a complete
        // tenant copy instead of a lone row.
        if (!rights.hasOwnConfig()) {
            // tenant has no own config yet, copy the config before inserting the new one
            copyConfigForTenant(tenant.getParentId(), tenantId, configType, conn);
        }

        inserter.accept(forOrgId(tenantId), entity);
    }

    /**
     * Updates a config type with the given updater.
     * Check, if the org/tenant is allowed to update the requested config object.
     *
     * @param orgOrTenantId        the id of the org/tenant for which the config should be changed
     * @param configType           the config type of the entity
     * @param updater              the updater to use for the update
     * @param conn                 the db connection
     * @param <T>                  the class of the configs
     *
     * @return     the amount of entries which have been changed
     *
     * @throws ConfigRuntimeException    when the db connection is not valid anymore
     */
    public <T extends BusinessObject>
    long updateConfigForOrg(@NotNull Long orgOrTenantId, @NotNull ConfigType configType,
                            @NotNull OrgConfigUpdater<OrgId> updater, Connection conn) throws ServiceException, SQLException, JobException {
        Objects.requireNonNull(orgOrTenantId, ()-> "Cannot update config '" + configType + "'. OrgId is null.");
        Objects.requireNonNull(configType, ()-> "Cannot update config '" + configType + "'. ConfigName is null.");
        Objects.requireNonNull(updater, ()-> "Cannot update config '" + configType + "'. ConfigSupplier is null.");

        // Plain orgs update directly. For tenants the updater runs only after the modifiable
        // check.
        if (!OrgDao.isTenant(orgOrTenantId, conn))
            return updater.extractLong(forOrgId(orgOrTenantId));

        Long tenantId = ensureModifiable(orgOrTenantId, configType, conn);
        return updater.extractLong(forOrgId(tenantId));
    }

    /**
     * Runs a change of a config type that may fail in the database, like {@link #updateConfigForOrg}.
     *
     * @param orgOrTenantId        the id of the org/tenant for which the config should be changed
     * @param configType           the config type of the entity
     * @param task                 the change to run for the org/tenant
     * @param conn                 the db connection
     *
     * @return     the amount of entries which have been changed
     */
    public long execute(@NotNull Long orgOrTenantId, @NotNull ConfigType configType,
                        @NotNull OrgTask<OrgId> task, Connection conn) throws ServiceException, SQLException, JobException {
        if (OrgDao.isTenant(orgOrTenantId, conn))
            ensureModifiable(orgOrTenantId, configType, conn);
        return task.run(forOrgId(orgOrTenantId));
    }

    /**
     * Updates a config type by a pattern for searching the object and an replacement which should be used for the empty attributes.
     * See <code>getConfig(orgId, pattern, handler)</code> which pattern should be handled.
     *
     * @param orgOrTenantId        the id of the org/tenant for which the config should be changed
     * @param configType          the config type of the entity
     * @param configId            the config to be updated
     * @param entity              the pattern to search for the respective object (in which setting a new id would be possible)
     * @param conn                the db connection
     * @param <T>                 the class of the configs
     * @param <U>                 the class of the DAO for the entity
     *
     * @return     the amount of entries which have been changed
     *
     * @throws ConfigRuntimeException    when the db connection is not valid anymore
     */
    public <T extends BusinessObject, U extends BusinessLogic<T>>
    long updateConfigById(@NotNull Long orgOrTenantId, @NotNull Long configId, @NotNull T entity,
                          @NotNull ConfigType configType, Connection conn) throws SQLException, JobException, ServiceException {
        Objects.requireNonNull(orgOrTenantId, ()-> "Cannot update config '" + configType + "' by config id. OrgId is null.");
        Objects.requireNonNull(configId, ()-> "Cannot update config '" + configType + "' by config id. ConfigId is null.");
        Objects.requireNonNull(configType, ()-> "Cannot update config '" + configType + "' by config id. ConfigName is null.");
        Objects.requireNonNull(entity, ()-> "Cannot update config '" + configType + "' by config id. Pattern is null.");

        OrgConfigProvider<T, U> provider = requireConfigHandler(configType);
        checkOrgIdMatches(entity, orgOrTenantId, provider, conn);

        if (!entity.usesAutoId())
            throw new ExtensionException("Cannot insert new config " + configType + " because it does not use auto id generation.");

        if (!OrgDao.isTenant(orgOrTenantId, conn)) {
            // only a row owned by the org is updated
            T whereEntity = provider.newEntity();
            whereEntity.setId(configId);
            setAttributesFromLong(whereEntity, orgOrTenantId, provider.getOrgIdFieldNames());

            try {
                BusinessLogic<T> logic = createConfigInstance(configType);
                return logic.update(entity, whereEntity, conn);

            } catch (ScheduleException e) {
                throw new ConfigRuntimeException("Cannot update config by id: " + e.getMessage(), e);
            }
        }

        Long tenantId = ensureModifiable(orgOrTenantId, configType, conn);
        Org tenant = loadTenant(tenantId, conn);

        ConfigRights rights = resolveConfigRights(tenant, configType, conn);

        Long newConfigId = configId;

        Map<Long, Long> ids = null;
        // Updating a parent-owned row from a tenant first forks the parent's rows into the tenant.
        // The update then targets the copy's id, for example 10 mapped to 57, never the parent
        // row.
        if (entity.usesAutoId() && !rights.hasOwnConfig()) {
            // copy config before updating it
            ids = copyConfigForTenant(tenant.getParentId(), tenantId, configType, conn);

            newConfigId = ids.get(configId);
            // An id missing from the map means the given configId was not one of the parent's rows
            // of this type. Updating it would touch the wrong row, so the method fails instead.
            if (newConfigId == null)
                throw new ConfigRuntimeException("Did not find a mapping for config id " + configId + " after a copy was created (" + ids + "). An update cannot be done.");
        }

        // remap org fields to the tenant id
        remapOrgFields(entity, tenantId, provider.getOrgIdFieldNames());

        // only the tenant's own row is updated, never one of its parent
        T param = provider.newEntity();
        param.setId(newConfigId);
        setAttributesFromLong(param, tenantId, provider.getOrgIdFieldNames());

        try {
            BusinessLogic<T> logic = createConfigInstance(configType);
            return logic.update(entity, param, conn);

        } catch (ScheduleException e) {
            throw new ConfigRuntimeException("Cannot update config by id: " + e.getMessage(), e);
        }
    }

    /**
     * Updates some (or all) config type(s) of a defined pattern with a custom updater.
     * The provided <code>updater</code> is responsible by itself to check for the userGroupList.
     * Sets the correct org id to the entity before the entity is updated.
     * Check, if the org/tenant is allowed to update the requested config object.
     *
     * @param orgOrTenantId        the id of the org/tenant for which the config should be changed
     * @param configType          the class of the entity
     * @param entity              the pattern to search for the config to be updated
     * @param updater             the custom updater
     * @param conn                the db connection
     * @param <T>                 the class of the configs
     * @param <U>                 the class of the DAO for the entity
     *
     * @return     the amount of entries which have been changed
     *
     * @throws ConfigRuntimeException    when the db connection is not valid anymore
     */
    public <T extends BusinessObject, U extends BusinessLogic<T>>
    long updateConfigWith(@NotNull Long orgOrTenantId, @NotNull ConfigType configType,
                          @NotNull T entity, SqlLongFunction<OrgId, T> updater, Connection conn) throws ServiceException, SQLException, JobException {
        Objects.requireNonNull(orgOrTenantId, ()-> "Cannot update config '" + configType + "'. OrgId is null.");
        Objects.requireNonNull(configType, ()-> "Cannot update config '" + configType + "'. ConfigName is null.");
        Objects.requireNonNull(entity, ()-> "Cannot update config '" + configType + "'. Pattern is null.");
        Objects.requireNonNull(updater, ()-> "Cannot update config '" + configType + "'. ConfigUpdater is null.");

        OrgConfigProvider<T, U> provider = requireConfigHandler(configType);

        // check that the org id of the pattern matches the org/tenant
        checkOrgIdMatches(entity, orgOrTenantId, provider, conn);

        // if we're in an org, we're allowed to update this
        if (!OrgDao.isTenant(orgOrTenantId, conn)) {
            // remap org fields to the actual org id
            remapOrgFields(entity, orgOrTenantId, provider.getOrgIdFieldNames());

            return updater.computeLong(forOrgId(orgOrTenantId), entity);
        }

        Long tenantId = ensureModifiable(orgOrTenantId, configType, conn);
        Org tenant = loadTenant(tenantId, conn);
        ConfigRights rights = resolveConfigRights(tenant, configType, conn);

        Map<Long, Long> ids = null;
        // This uses the same fork-before-update rule as updateConfigById. An entity without an id
        // is a pattern update, so it needs no id mapping.
        if (entity.usesAutoId() && !rights.hasOwnConfig()) {
            // tenant has no own config yet, so copy the config of the parent org first
            ids = copyConfigForTenant(tenant.getParentId(), tenantId, configType, conn);

            if (entity.getId() != null) {

                Long newConfigId = ids.get(entity.getId());
                if (newConfigId == null)
                    throw new ConfigRuntimeException("Did not find a mapping for config id " + entity.getId() + " after a copy was created (" + ids + "). An update cannot be done.");

                entity.setId(newConfigId);
            }
        }

        // patch entity with the tenant id
        remapOrgFields(entity, tenantId, provider.getOrgIdFieldNames());

        return updater.computeLong(forOrgId(tenantId), entity);
    }

    /**
     * Saves a config.
     * Inserts the default config of the org/tenant if it does not exist yet
     * and updates it with the values of the passed object afterwards.
     *
     * @param orgOrTenantId        the id of the org/tenant for which the config should be changed
     * @param configType          the class of the entity
     * @param object              the pattern with the values of the config to update
     * @param conn                the db connection
     * @param <T>                 the class of the configs
     * @param <U>                 the class of the DAO for the entity
     *
     * @return     the amount of entries which have been changed
     *
     * @throws ConfigRuntimeException    when the db connection is not valid anymore
     */
    public <T extends BusinessObject, U extends BusinessLogic<T>>
    long saveConfig(@NotNull Long orgOrTenantId, @NotNull ConfigType configType,
             @NotNull T object, Connection conn) throws ServiceException, SQLException, JobException {
        OrgConfigProvider<T, U> provider = requireConfigHandler(configType);

        // don't change, if update are not allowed by the parent's org
        // TODO move out into extra method, as it occurs at multiple methods
        if (OrgDao.isTenant(orgOrTenantId, conn)) {
            Org tenant = loadTenant(orgOrTenantId, conn);
            ConfigRights rights = resolveConfigRights(tenant, configType, conn);

            if (!rights.isModifiable()) {
                throw new ConfigRuntimeException("Cannot update config. Changes and updates are disabled by the parent org.");
            }
        }

        BusinessLogic<T> bl = createConfigInstance(configType);

        // insert the default config, if the org/tenant has no config yet
        if (!hasSingleConfig(provider, orgOrTenantId, configType, bl, conn)) {
            T defaultVal = provider.findById(orgOrTenantId);

            if (defaultVal == null) {
                throw new ConfigRuntimeException("Cannot insert default config of " + configType
                        + ". The inheritable config did return null as default config.");
            }

            insertRow(provider, orgOrTenantId, defaultVal, bl, conn);
        }

        @SuppressWarnings("unchecked")
        T ownObject;
        try {
            // The caller's object is cloned so that clearing its org fields below does not change
            // the caller's instance.
            ownObject = (T) object.clone();
        } catch (CloneNotSupportedException e) {
            throw new ConfigRuntimeException("Cannot create copy of given pattern for " + configType + ": " + e.getMessage(), e);
        }
        // Org fields are nulled in the update values, so the update leaves the row's org columns
        // unchanged. The row is selected by org id in persistUpdate.
        setAttributesFromLong(ownObject, null, provider.getOrgIdFieldNames());

        // update existing
        return updateConfigWith(orgOrTenantId, configType, ownObject, (orgId, entity) -> {
            try {
                return persistUpdate(provider, orgId.getOrgId(), entity, bl, conn);
            } catch (SQLException | JobException e) {
                throw new ConfigRuntimeException(e.getMessage(), e);
            }
        }, conn);
    }

    private <T extends BusinessObject, U extends BusinessLogic<T>>
    long persistUpdate(OrgConfigProvider<T, U> provider, @NotNull Long orgOrTenantId, @NotNull T ownObject,
                       @NotNull BusinessLogic<T> bl, Connection conn) throws SQLException, JobException {
        T whereValue = provider.newEntity();
        setAttributesFromLong(whereValue, orgOrTenantId, provider.getOrgIdFieldNames());

        try {
            return bl.update(ownObject, whereValue, conn);
        } catch (ScheduleException ex) {
            throw new JobException(ex.getMessage(), ex);
        }
    }

    private <T extends BusinessObject, U extends BusinessLogic<T>>
    void insertRow(OrgConfigProvider<T, U> provider, @NotNull Long orgOrTenantId, @NotNull T defaultVal, @NotNull BusinessLogic<T> bl, Connection conn)
            throws SQLException, JobException {
        try {
            bl.insert(defaultVal, conn);
        } catch (ScheduleException ex) {
            throw new JobException(ex.getMessage(), ex);
        }
    }

    private <T extends BusinessObject, U extends BusinessLogic<T>>
    boolean hasSingleConfig(OrgConfigProvider<T, U> provider, @NotNull Long orgOrTenantId, @NotNull ConfigType configType, @NotNull BusinessLogic<T> bl, Connection conn) throws SQLException {
        T whereValue = provider.newEntity();
        setAttributesFromLong(whereValue, orgOrTenantId, provider.getOrgIdFieldNames());

        // make sure there is at most 1 row
        long count = bl.count(whereValue, conn);

        // More than one row for an org breaks the single-config rule. The method fails loudly
        // rather than updating several rows.
        if (count > 1) {
            throw new ExtensionException("Found " + count + " configurations of " + configType + " for org with ID '" + orgOrTenantId + "'. Must be exactly 1!");
        }

        return count > 0;
    }

    /**
     * Deletes some (or all) configs with a custom deleter.
     * Check, if the org/tenant is allowed to update the requested config object.
     *
     * @param orgOrTenantId        the id of the org/tenant for which the config should be changed
     * @param configType          the class of the entity
     * @param deleter             the deleter which holds the dao and delete strategy
     * @param conn                the db connection
     * @param <T>                 the class of the configs
     * @param <U>                 the class of the DAO for the entity
     *
     * @return     the amount of entries which have been changed
     *
     * @throws ConfigRuntimeException    when the db connection is not valid anymore
     */
    public <T extends BusinessObject, U extends BusinessLogic<T>>
    long deleteConfigForOrg(@NotNull Long orgOrTenantId, @NotNull ConfigType configType,
                            LongExtractor<OrgId> deleter, Connection conn) throws ServiceException, SQLException, JobException {
        Objects.requireNonNull(orgOrTenantId, ()-> "Cannot delete config '" + configType + "'. OrgId is null.");
        Objects.requireNonNull(configType, ()-> "Cannot delete config '" + configType + "'. ConfigName is null.");
        Objects.requireNonNull(deleter, ()-> "Cannot delete config '" + configType + "'. ConfigDeleter is null.");

        // if not a tenant, delete directly
        if (!OrgDao.isTenant(orgOrTenantId, conn)) {
            return deleter.extractLong(forOrgId(orgOrTenantId));
        }

        Long tenantId = ensureModifiable(orgOrTenantId, configType, conn);
        Org tenant = loadTenant(tenantId, conn);

        ConfigRights rights = resolveConfigRights(tenant, configType, conn);

        // tenant has no own config yet, copy the config of the parent org first
        if (!rights.hasOwnConfig()) {
            copyConfigForTenant(tenant.getParentId(), tenantId, configType, conn);
        }
        // delete the config afterwards
        return deleter.extractLong(forOrgId(tenantId));
    }

    /**
     * Deletes the configs matching a pattern.
     *
     * @param orgOrTenantId        the id of the org/tenant for which the config should be changed
     * @param configType          the class of the entity
     * @param entity              the pattern of the configs which should get deleted
     * @param conn                the db connection
     * @param <T>                 the class of the configs
     * @param <U>                 the class of the DAO for the entity
     *
     * @return     the amount of entries which have been changed
     *
     * @throws ConfigRuntimeException    when the db connection is not valid anymore
     */
    public <T extends BusinessObject, U extends BusinessLogic<T>>
    long deleteConfigPattern(@NotNull Long orgOrTenantId, @NotNull ConfigType configType,
                             @NotNull T entity, Connection conn) throws ServiceException, SQLException, JobException {
        // TODO check incoming usergroupsList
        Objects.requireNonNull(orgOrTenantId, ()-> "Cannot delete config '" + configType + "'. OrgId is null.");
        Objects.requireNonNull(configType, ()-> "Cannot delete config '" + configType + "'. ConfigName is null.");
        Objects.requireNonNull(entity, ()-> "Cannot delete config '" + configType + "'. Pattern is null.");

        // check that the org id of the pattern matches the org/tenant
        OrgConfigProvider<T, U> provider = requireConfigHandler(configType);
        checkOrgIdMatches(entity, orgOrTenantId, provider, conn);

        // no tenant -> just delete
        if (!OrgDao.isTenant(orgOrTenantId, conn)) {
            // Deletion by pattern is always scoped to the acting org through the org id fields.
            remapOrgFields(entity, orgOrTenantId, provider);
            return createConfigInstance(configType).deleteByPattern(entity, conn);
        }

        // remapping incoming entity to tenant id
        remapOrgFields(entity, ensureModifiable(orgOrTenantId, configType, conn), provider);

        return createConfigInstance(configType).deleteByPattern(entity, conn);
    }

    /**
     * Deletes one config by its config id.
     * If the config belongs to the parent org of a tenant, the config of the tenant is deleted instead
     * (after copying the config of the parent org to the tenant, if the tenant has no own config yet).
     *
     * @param configId            the id of the config which should get deleted
     * @param orgOrTenantId        the id of the org/tenant for which the config should be changed
     * @param configType          the class of the entity
     * @param conn                the db connection
     * @param <T>                 the class of the configs
     * @param <U>                 the class of the DAO for the entity
     *
     * @throws ConfigRuntimeException    when the db connection is not valid anymore
     */
    public <T extends BusinessObject, U extends BusinessLogic<T>>
    void deleteConfigById(@NotNull Long configId, @NotNull Long orgOrTenantId, @NotNull ConfigType configType,
                          Connection conn) throws ServiceException, SQLException, JobException {
        Objects.requireNonNull(configId, ()-> "Cannot delete config '" + configType + "' by config id. ConfigId is null.");
        Objects.requireNonNull(orgOrTenantId, ()-> "Cannot delete config '" + configType + "' by config id. OrgId is null.");
        Objects.requireNonNull(configType, ()-> "Cannot delete config '" + configType + "' by config id. ConfigName is null.");

        OrgConfigProvider<T, U> provider = requireConfigHandler(configType);
        // getConfigById returns null when the tenant has no rights to a parent-owned row. In that
        // case the method deletes nothing.
        T config = getConfigById(configId, orgOrTenantId, configType, conn);
        // A config that does not exist or cannot be seen is a silent no-op rather than an error.
        if (config == null)
            return;

        if (!config.usesAutoId())
            throw new ExtensionException("Cannot insert new config " + configType + " because it does not use auto id generation.");

        // A tenant deleting a row that belongs to its parent never deletes the parent row. The
        // tenant's copy is deleted instead, forking the config first if needed.
        if (OrgDao.isTenant(orgOrTenantId, conn)
                && !checkOwningOrg(OrgInheritanceService.<T, U>createConfigInstance(configType).findById(configId, conn), orgOrTenantId, provider, conn)) {
            Long tenantId = ensureModifiable(orgOrTenantId, configType, conn);
            Org tenant = loadTenant(tenantId, conn);
            Long tenantConfigId;
            if (!resolveConfigRights(tenant, configType, conn).hasOwnConfig()) {
                // copy the config of the parent org and delete the copy
                Map<Long, Long> ids = copyConfigForTenant(tenant.getParentId(), tenantId, configType, conn);
                tenantConfigId = ids.get(configId);
                if (tenantConfigId == null)
                    throw new ConfigRuntimeException("Did not find a mapping for config id " + configId + " after a copy was created (" + ids + "). The config cannot be deleted.");
            } else {
                tenantConfigId = configId;
            }
            // Routing through deleteConfigForOrg re-runs the modifiable check. Because the fork
            // above has already run, that call will not copy a second time.
            deleteConfigForOrg(tenantId, configType, orgId -> {
                T whereEntity = provider.newEntity();
                whereEntity.setId(tenantConfigId);
                // a parent's row id that the tenant's own config does not have deletes nothing
                setAttributesFromLong(whereEntity, tenantId, provider.getOrgIdFieldNames());
                try {
                    createConfigInstance(configType).delete(whereEntity, conn);
                    return 1L;
                } catch (JobException | SQLException e) {
                    throw new ConfigRuntimeException("Cannot delete config by id: " + e.getMessage(), e);
                }
            }, conn);
            return;
        }

        deleteConfigForOrg(orgOrTenantId, configType, orgId -> {
            T whereEntity = provider.newEntity();
            whereEntity.setId(configId);
            try {
                createConfigInstance(configType).delete(whereEntity, conn);
                return 1L;
            } catch (JobException | SQLException e) {
                throw new ConfigRuntimeException("Cannot delete config by id: " + e.getMessage(), e);
            }
        }, conn);
    }

    /**
     * Copies the parent org's rows of one config type into the tenant so the tenant gets its own
     * config it can change. It returns a map from each parent row id to the id of its tenant copy.
     * Callers use this map to redirect an id they were given, which points at the parent's row, to
     * the tenant's copy. For types without auto ids, the map has a single entry from the parent
     * org id to the tenant id.
     */
    private <T extends BusinessObject, U extends BusinessLogic<T>, B extends BusinessObject>
    Map<Long, Long> copyConfigForTenant(@NotNull Long parentOrg, @NotNull Long tenantId,
                                        @NotNull ConfigType configType, Connection conn) throws SQLException, JobException, ServiceException {
        checkParentOrg(parentOrg, tenantId, "Cannot create config copy for tenant", conn);

        Map<Long, Long> idMapping;

        OrgConfigProvider<T, U> provider = requireConfigHandler(configType);
        BusinessLogic<T> bl = createConfigInstance(configType);

        // This empty entity becomes the search pattern for the parent's rows. Without at least one
        // org id attribute the pattern would match every row of every org, so the check below
        // refuses such a type.
        T orgPattern = provider.newEntity();

        // error, as when no orgId attribute is there, then the pattern would always be empty
        if (!hasAnyAttribute(orgPattern, provider.getOrgIdFieldNames()))
            throw new ConfigRuntimeException("Cannot create copy of config from parent org as the config '" + configType +
                    "' does not have any orgId attribute.");

        // Rights are resolved before the inheritance rows are reset at the end. Reading them
        // afterwards would only ever see the defaults.
        ConfigRights rights = resolveConfigRights(loadTenant(tenantId, conn), configType, conn);

        // copy the default config of the tenant instead of the config of the parent org
        if (rights.isDeleteAllowed() || rights.isFieldInherited()) {
            // When delete or field inheritance is granted, the tenant starts from its own defaults
            // rather than from copies of the parent's rows.
            if (orgPattern.usesAutoId()) {
                List<T> defaultEntities = provider.listByOrgId(tenantId);
                idMapping = copyConfigList(defaultEntities, bl, provider, tenantId, conn);
            } else {
                // just create a copy with the entityID of the tenant org
                T config = provider.findById(tenantId);
                if (config != null) {
                    try {
                        bl.insert(config, conn);
                    } catch (ScheduleException | JobException | SQLException e) {
                        throw new ConfigRuntimeException("Cannot insert copy of config from default config object: " + e.getMessage(), e);
                    }
                }
                // Non-auto-id configs have no row ids to map. The single parent-to-tenant entry
                // keeps the return contract uniform.
                idMapping = Collections.singletonMap(parentOrg, tenantId);
            }

            // remove all inherit rows which could exist for the tenant
            DaoFactory.get(OrgInheritConfigDao.class).resetInheritance(tenantId, provider.getConfigType(), conn);

            return idMapping;
        }

        // copy the config of the parent org to the tenant
        setAttributesFromLong(orgPattern, parentOrg, provider.getOrgIdFieldNames());

        // Parent rows get fresh ids in the tenant. For example, parent rows 10 and 11 might come
        // back as tenant rows 57 and 58, giving the map {10→57, 11→58}.
        if (orgPattern.usesAutoId()) {
            // the mapping for IDs is returned as a map where:
            //  key -> id in parent org
            //  value -> id in the tenant org
            List<T> parentEntities = bl.findByPattern(orgPattern, conn);
            // The provider prepares the tenant before any copy is inserted, so the copies can rely
            // on that preparation.
            provider.prepareTenantCopy(tenantId, conn);
            idMapping = copyConfigList(parentEntities, bl, provider, tenantId, conn);

            // point the children of the parent's configs to the copies in the tenant
            for(OrgConfigProvider.NamedValue child : provider.loadChildren(parentOrg, conn)) {
                BusinessObject childEntity = child.getEntity();
                String idFieldName = child.getName();

                Long refId = getAttribute(childEntity, idFieldName, Long.class);

                // A child without a reference, or with a reference outside the copied set, is left
                // untouched and is not saved.
                if (refId == null)
                    continue;

                Long newId = idMapping.get(refId);

                if (newId == null)
                    continue;

                setAttribute(childEntity, newId, idFieldName);

                // A child whose org or group references cannot all be mapped into the tenant is
                // skipped and not saved. Its reference id has already been changed in memory at
                // that point.
                if (!remapOrgRef(provider.getOrgRefFieldNames(), childEntity, tenantId, conn))
                    continue;

                if (!remapGroupRef(provider.getGroupRefFieldNames(), childEntity, tenantId, conn))
                    continue;

                provider.saveChildren(childEntity, conn);
            }
        } else {
            // copy the config of the parent org
            T defaultConfigFromParent = loadConfigValue(provider, forOrgId(parentOrg), bl, conn);
            if (defaultConfigFromParent == null)
                // use the default config object of the parent org
                defaultConfigFromParent = provider.findById(parentOrg);
            // adapt to the tenant
            applySingle(provider, defaultConfigFromParent, tenantId, conn);

            // insert the copied config
            try {
                bl.insert(defaultConfigFromParent, conn);
            } catch (ScheduleException | JobException | SQLException e) {
                throw new ConfigRuntimeException("Cannot insert copy of config from parent org: " + e.getMessage(), e);
            }

            // single default list mapping has one mapping for parent to tenant
            idMapping = Collections.singletonMap(parentOrg, tenantId);
        }

        // remove all inherit rows which could exist for the tenant
        DaoFactory.get(OrgInheritConfigDao.class).resetInheritance(tenantId, provider.getConfigType(), conn);

        return idMapping;
    }

    /**
     * Copies a config list for a tenant.
     * Each entity is adapted to the tenant and inserted with a new id.
     *
     * @param entities         the list of config entities which should be inserted into the tenants org
     * @param bl               the DAO to insert the entities with
     * @param provider             the config handler which adapts the entities to the tenant
     * @param <T>              the class of the entity
     * @param <U>              the class of the DAO
     *
     * @return      a mapping from the original (the key) to the copied (the value) entity ids
     */
    private <T extends BusinessObject, U extends BusinessLogic<T>>
    Map<Long, Long> copyConfigList(List<T> entities, BusinessLogic<T> bl,
                                   OrgConfigProvider<T, U> provider, @NotNull Long tenantId, Connection conn) throws JobException, SQLException {
        // Each entity is adapted, its id is cleared, and it is inserted. The id that insert
        // assigns is read back from the same object to build the map entry.
        Map<Long, Long> idMapping = new HashMap<>();

        for(T entity : entities){
            // read the parent's id first: the adaption may clear it (see normalize)
            Long parentId = entity.getId();
            applySingle(provider, entity, tenantId, conn);

            // clear the id, so that a new id is generated when inserting the copy
            // If the id were kept, the insert would reuse the parent's primary key instead of
            // generating a new one.
            entity.setId(null);

            try {
                bl.insert(entity, conn);
            } catch (ScheduleException | JobException | SQLException e) {
                throw new ConfigRuntimeException("Cannot insert copy of config list from parent org: " + e.getMessage(), e);
            }

            idMapping.put(parentId, entity.getId());
        }
        return idMapping;
    }

    private <T extends BusinessObject> boolean hasAnyAttribute(@NotNull T entity, @NotNull List<String> orgIdFieldNames) {
        // The comparison ignores case, matching the lower-cased accessor lookup.
        Set<String> fields = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        fields.addAll(Arrays.asList(entity.defAttributes()));
        for(String fieldName : orgIdFieldNames) {
            if(fields.contains(fieldName))
                return true;
        }
        return false;
    }

    /**
     * Throws an exception, if the config for an org / tenant should not be modifiable.
     *
     * @param orgOrTenantId  the org or tenant id where the config should be modifiable
     * @param configType  the config type of the config
     * @param conn   the db connection
     *
     * @return  the tenant id
     *
     * @throws ConfigRuntimeException when the config for the passed tenant or org is not modifiable
     */
    @NotNull
    private <T extends BusinessObject>
    Long ensureModifiable(@NotNull Long orgOrTenantId, @NotNull ConfigType configType, Connection conn) throws SQLException, JobException, ServiceException {
        // check, if update is allowed by parent's org
        Org tenant = loadTenant(orgOrTenantId, conn);
        // This throws for a read-only tenant. Every tenant write path calls it before touching the
        // database.
        ConfigRights rights = resolveConfigRights(tenant, configType, conn);

        if (!rights.isModifiable())
            throw new ConfigRuntimeException("Cannot update (or delete) config. Changes and updates are disabled by the parent org.");

        // The id is returned unchanged so callers can chain it as the tenant id.
        return orgOrTenantId;
    }

    /**
     * Throws an exception, if the config for an org / tenant should not match the parsed orgId.
     *
     * @param entity           the entity for which should be checked if its correct for the org
     * @param orgOrTenantId    the org or tenant id for which the check should be done
     * @param provider              the config provider
     * @param conn             the db connection
     */
    private <T extends BusinessObject, U extends BusinessLogic<T>>
    void checkOrgIdMatches(T entity, @NotNull Long orgOrTenantId, OrgConfigProvider<T, U> provider, Connection conn) {

        // verify that the entity does not contain the id of another org/tenant
        Long checkOrgId;
        for(String fieldname : provider.getOrgIdFieldNames()) {
            checkOrgId = getAttribute(entity, fieldname, Long.class);

            // Null fields pass this check, and only explicit foreign ids are rejected.
            if (checkOrgId != null && !checkOrgId.equals(orgOrTenantId))
                throw new ExtensionException("The config pattern contains a value for the org id " +
                        "which does not match the org/tenant id (orgIdFromConfig=" + checkOrgId + ", orgOrTenantId=" + orgOrTenantId + ")");
        }
    }

    /**
     * Check, if the entity is from the org/tenant, otherwise check, if the config is existing in the parent org.
     * The owning org is checked by using the provider.
     *
     * @param entity       the entity to check
     * @param entityId     the id of the org/tenant which should own the entity
     * @param provider          the config handler
     * @param conn         the db connection
     *
     * @return  true if the entity belongs to the passed org/tenant, false if it belongs to the parent org of the tenant
     *
     * @throws ExtensionException when the config belongs neither to the passed org/tenant nor to the parent org
     */
    private <T extends BusinessObject, U extends BusinessLogic<T>>
    boolean checkOwningOrg(T entity, Long entityId, OrgConfigProvider<T, U> provider, Connection conn) throws SQLException, JobException {
        // The first non-null org id field decides ownership. A row with none of these fields is
        // logged and then compared as null.
        Long orgIdFromConfig = getFirstAttribute(entity, provider.getOrgIdFieldNames(), Long.class);

        if (orgIdFromConfig == null)
            Log.warn("The loaded config '" + provider.getConfigType() + "' (" + entity + ") with ID '" + entity.getId() + "' does not have an attribute orgId to check whether it belongs to the org/tenant '" + entityId + "'.");

        // check, if it belongs to the org
        if(Objects.equals(entityId, orgIdFromConfig))
            return true;

        // the entity does not belong to the entityId, check if the org is a tenant
        // then if its the ID of the parent org
        if (!OrgDao.isTenant(entityId, conn))
            throw new ExtensionException("The loaded config '" + provider.getConfigType() + "' belongs to a different org.");

        Org tenant = loadTenant(entityId, conn);

        // A tenant may only see rows of its direct parent, never those of other orgs.
        if (!Objects.equals(tenant.getParentId(), orgIdFromConfig))
            throw new ExtensionException("The loaded config '" + provider.getConfigType() + "' does not belong to the parent org of the tenant with Id '" + entityId + "'.");

        // falls ok, belongs to parent org
        return false;
    }

    private <T extends BusinessObject, U extends BusinessLogic<T>>
    T applySingle(OrgConfigProvider<T, U> provider, @NotNull T entity, @NotNull Long orgId, Connection conn) throws JobException, SQLException {
        // The input list has one element, and applyList returns the same list, so index 0 is the
        // adapted entity.
        return applyList(provider, Collections.singletonList(entity), orgId, conn).get(0);
    }

    /**
     * Adapts the entities to the currently acting org/tenant.
     *
     * The org id fields, group fields, user group and generic user group references
     * and the custom fields of the config handler are remapped to the acting org.
     *
     * @param provider      the org config handler
     * @param entities      the entities to adapt
     * @param orgId         the acting org
     * @param conn          the db connection
     *
     * @return the adapted entities
     */
    @NotNull
    private <T extends BusinessObject, U extends BusinessLogic<T>>
    List<T> applyList(OrgConfigProvider<T, U> provider, @NotNull List<T> entities, @NotNull Long orgId, Connection conn) throws JobException, SQLException {
        // remap all org ids to the orgId
        entities.forEach(entity -> remapOrgFields(entity, orgId, provider.getOrgIdFieldNames()));

        // update the group fields
        if (!provider.getGroupFieldNames().isEmpty()) {
            // Group fields are set to the parent user group id looked up with the org id. The same
            // id goes to every group field.
            Long parentGroup = findParentUserGroupId(orgId, conn);

            for(String groupFieldName : provider.getGroupFieldNames()) {
                entities.forEach(entity -> remapOrgFields(entity, parentGroup, groupFieldName));
            }
        }

        remapOrgRefs(provider.getOrgRefFieldNames(), entities, orgId, conn);
        remapGroupRefs(provider.getGroupRefFieldNames(), entities, orgId, conn);

        // update other (custom) fields
        for(Map.Entry<String, BiFunction<Long, Object, Object>> entry : provider.getFieldUpdaters().entrySet()) {
            for (T e : entities) {
                Object oldValue = getAttribute(e, entry.getKey());
                Object newValue = entry.getValue().apply(orgId, oldValue);
                setAttribute(e, newValue, entry.getKey());
            }
        }

        // Normalisation applies only when adapting for a tenant. Plain org entities are returned
        // as they are otherwise remapped.
        if (OrgDao.isTenant(orgId, conn))
            entities.forEach(provider::normalize);

        return entities;
    }

    private <T extends BusinessObject>
    void remapOrgRefs(@NotNull List<String> orgRefFieldNames, @NotNull List<T> entities, @NotNull Long orgId, Connection conn) {
        for(T e : entities) {
            remapOrgRef(orgRefFieldNames, e, orgId, conn);
        }
    }

    /**
     * Remaps the user group ids in the passed properties of the entity
     * to the user groups with the same name in the org/tenant.
     *
     * @param orgRefFieldNames the properties to remap
     * @param entity          the entity to remap
     * @param orgId      the org id to which it should be remapped to
     * @param conn       the db connection
     *
     * @return   true if successfully remapped in all properties
     */
    private <T extends BusinessObject>
    boolean remapOrgRef(@NotNull List<String> orgRefFieldNames, @NotNull T entity, @NotNull Long orgId, Connection conn) {
        // Unmapped references keep their old value and make the method return false. Only mapped
        // ones are rewritten.
        boolean orgRefsFound = true;

        for(String orgReferenceOrgIdFieldName : orgRefFieldNames) {
            Long referencedGroupId = getAttribute(entity, orgReferenceOrgIdFieldName, Long.class);

            // reference not set, continue with other ref
            if (referencedGroupId == null)
                continue;

            // no mapped user group found for ref, continue and return false later
            Long tenantGroupId = mapUserGroupId(referencedGroupId, orgId, conn);
            if (tenantGroupId == null) {
                orgRefsFound = false;
                continue;
            }

            // update the reference to the remapped user group id
            setAttribute(entity, tenantGroupId, orgReferenceOrgIdFieldName);
        }
        return orgRefsFound;
    }

    private <T extends BusinessObject>
    void remapGroupRefs(@NotNull List<String> groupRefFieldNames, @NotNull List<T> entities, @NotNull Long orgId, Connection conn) {
        for(T e : entities) {
            remapGroupRef(groupRefFieldNames, e, orgId, conn);
        }
    }

    private <T extends BusinessObject>
    boolean remapGroupRef(@NotNull List<String> groupRefFieldNames, @NotNull T entity, @NotNull Long orgId, Connection conn) {
        // This works like remapOrgRef for generic user groups. A reference that cannot be mapped
        // keeps its parent id.
        boolean groupRefsFound = true;

        // remap the generic user group ids to the generic user groups of the org/tenant
        for(String groupReferenceOrgIdFieldName : groupRefFieldNames) {
            Long referencedGroupId = getAttribute(entity, groupReferenceOrgIdFieldName, Long.class);

            if (referencedGroupId == null)
                continue;

            Long tenantUserGroupId = mapGenericUserGroupId(referencedGroupId, orgId, conn);

            // no usergroup found, continue and return false later
            if (tenantUserGroupId == null) {
                groupRefsFound = false;
                continue;
            }

            // update the reference to the remapped generic user group id
            setAttribute(entity, tenantUserGroupId, groupReferenceOrgIdFieldName);
        }
        return groupRefsFound;
    }

    /**
     * Sets an orgId on a field in an entity.
     *
     * @param entity       the entity to work with
     * @param orgId        the orgId with which the field should be set
     * @param orgFieldName the field name where the org can be saved
     */
    private <T extends BusinessObject>
    void remapOrgFields(@NotNull T entity, Long orgId, @NotNull String orgFieldName) {
        setAttribute(entity, orgId, orgFieldName);
    }

    /**
     * Sets an orgId on many fields in an entity.
     *
     * @param entity        the entity to work with
     * @param orgId         the orgId with which the fields should be set
     * @param orgFieldNames the field names where the org can be saved
     */
    private <T extends BusinessObject>
    void remapOrgFields(@NotNull T entity, Long orgId, @NotNull List<String> orgFieldNames) {
        setAttributesFromLong(entity, orgId, orgFieldNames);
    }

    /**
     * Sets an orgId on many fields in an entity.
     *
     * @param entity       the entity to work with
     * @param orgId        the orgId with which the fields should be set
     * @param provider     the config handler (to get the org field names)
     */
    private <T extends BusinessObject, U extends BusinessLogic<T>>
    void remapOrgFields(@NotNull T entity, @NotNull Long orgId, OrgConfigProvider<T, U> provider) {
        // Also an entity with an id is scoped to the org, so that it never matches another org's row.
        remapOrgFields(entity, orgId, provider.getOrgIdFieldNames());
    }

    private <T extends BusinessObject>
    void setAttributesFromLong(@NotNull T entity, Long orgId, List<String> orgFieldNames) {
        for(String orgFieldName : orgFieldNames) {
            setAttribute(entity, orgId, orgFieldName);
        }
    }

    private <T extends BusinessObject>
    void setAttribute(T entity, Object value, @NotNull String field) {
        // Setters are looked up by the lower-cased field name, and a field without a setter is
        // silently skipped.
        Method m = AttributeAccessor.findSetter(entity, field.toLowerCase());
        if(m == null)
            return;
        Class<?> targetType = m.getParameterTypes()[0];
        try {
            m.invoke(entity, AccessChecker.convert(value, targetType));
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw new ConfigRuntimeException("Cannot set attribute in field " + field + ": " + e.getMessage(), e);
        }
    }

    @Nullable
    private <T extends BusinessObject>
    Object getAttribute(T entity, String field) {
        Method m = AttributeAccessor.findGetter(entity, field.toLowerCase());
        if(m == null)
            return null;
        try {
            return m.invoke(entity);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw new ConfigRuntimeException("Cannot get attribute in field " + field + ": " + e.getMessage(), e);
        }
    }

    @Nullable
    private <T extends BusinessObject, R>
    R getFirstAttribute(T entity, List<String> fieldNames, Class<R> clazz) {
        for(String fieldName : fieldNames) {
            R value = getAttribute(entity, fieldName, clazz);
            if(value != null)
                return value;
        }
        return null;
    }

    @Nullable
    private <T extends BusinessObject, R>
    R getAttribute(T entity, String field, Class<R> clazz) {
        Method m = AttributeAccessor.findGetter(entity, field.toLowerCase());
        if(m == null)
            return null;
        try {
            Object value = m.invoke(entity);
            // A value of the exact type is returned as it is, and other values are converted to
            // the requested type.
            if(value == null || value.getClass() == clazz)
                return (R) value;
            return (R) AccessChecker.convert(value, clazz);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw new ConfigRuntimeException("Cannot get attribute in field " + field + ": " + e.getMessage(), e);
        }
    }

    /**
     * Checks if <code>orgId</code> is the parent org of the tenant with id <code>tenantId</code>.
     * Nothing is checked if both ids are the same.
     *
     * Exceptions are thrown if:
     * - the tenant cannot be loaded,
     * - the <code>tenantId</code> does not belong to a tenant,
     * - or the <code>orgId</code> is not the parent of the tenant
     * @param orgId     the org id to check
     * @param tenantId  the tenant id to check
     * @param context   a message to show in thrown exceptions
     * @param conn      the db connection
     */
    private void checkParentOrg(@NotNull Long orgId, @NotNull Long tenantId, String context, Connection conn) {
        // same org, nothing to check
        if (Objects.equals(orgId, tenantId))
            return;

        Org tenant;
        try {
            tenant = loadTenant(tenantId, conn);
        } catch (SQLException | JobException e) {
            throw new ConfigRuntimeException("Could not load tenant with ID '" + tenantId + "': " + e.getMessage(), e);
        }

        // Only a direct parent counts, and an org with no parent fails.
        if (tenant.getParentId() == null || !tenant.getParentId().equals(orgId))
            throw new ConfigRuntimeException(context + ": the org is not the parent of the tenant " +
                    "(org: " + orgId + ", tenant: " + tenant.getId() + ", parent: " + tenant.getParentId() + ").");
    }

    /**
     * A parent user group is mapped to the tenant group with the same name. The method returns
     * null when either group is missing.
     */
    @Nullable
    private Long mapUserGroupId(@NotNull Long referenceUserGroupId, @NotNull Long tenantId, Connection conn) {
        Objects.requireNonNull(referenceUserGroupId,"Cannot map user group id from parent org to tenant. Parent org user group ID is null.");
        Objects.requireNonNull(tenantId, "Cannot map user group id from parent org to tenant. Tenant ID is null.");

        // load usergroup
        UserGroup referenceUserGroup;
        try {
            referenceUserGroup = DaoFactory.get(UserGroupDao.class).findById(referenceUserGroupId, conn);
        } catch (SQLException | JobException e) {
            throw new ConfigRuntimeException("Could not load usergroup from org: " + e.getMessage(), e);
        }

        if (referenceUserGroup == null) {
            Log.warn("Did not find a usergroup with id '" + referenceUserGroupId + "' in org.");
            return null;
        }

        // check whether the org of the user group is the parent of the tenant
        checkParentOrg(referenceUserGroup.getOrgId(), tenantId, "Cannot load user group", conn);

        // load usergroup with same name in the tenant
        UserGroup tenantUserGroup;
        try {
            tenantUserGroup = DaoFactory.get(UserGroupDao.class).findByNameInOrg(referenceUserGroup.getName(), tenantId, conn);
        } catch (SQLException | JobException e) {
            throw new ConfigRuntimeException("Could not load usergroup from tenant: " + e.getMessage(), e);
        }

        if (tenantUserGroup == null) {
            Log.warn("Did not find a usergroup with name '" + referenceUserGroup.getName() + "' in tenant with ID '" + tenantId + "'.");
            return null;
        }

        return tenantUserGroup.getId();
    }

    @Nullable
    private Long mapGenericUserGroupId(@NotNull Long referenceGenericUserGroupId, @NotNull Long tenantId, Connection conn) {
        Objects.requireNonNull(referenceGenericUserGroupId,"Cannot map generic user group id from parent org to tenant. Parent org generic user group ID is null.");
        Objects.requireNonNull(tenantId, "Cannot map generic user group id from parent org to tenant. Tenant ID is null.");

        // load usergroup
        GenericUserGroup referenceGenericUserGroup;
        try {
            referenceGenericUserGroup = DaoFactory.get(GenericUserGroupDao.class).findById(referenceGenericUserGroupId, conn);
        } catch (SQLException | JobException e) {
            throw new ConfigRuntimeException("Could not load generic usergroup from org: " + e.getMessage(), e);
        }

        if (referenceGenericUserGroup == null) {
            Log.warn("Did not find a generic usergroup with id '" + referenceGenericUserGroupId + "' in org.");
            return null;
        }

        GenericUserGroup tenantUserGroup = mapGenericUserGroup(referenceGenericUserGroup, tenantId, conn);

        if (tenantUserGroup == null) {
            Log.warn("Could not map the generic usergroup with id '" + referenceGenericUserGroupId + "' in org to a generic user group in tenant.");
            return null;
        }

        return tenantUserGroup.getId();
    }

    /**
     * Maps a generic user group of a parent org to a generic user group in a tenant.
     *
     * @param group the group of the parent org to be mapped (has to exist in org)
     * @param tenantId the tenant to map the group to
     * @param conn the db connection
     *
     * @return the mapped generic user group (generic user group has to exist in tenant, too) or null if not found
     */
    @Nullable
    public GenericUserGroup mapGenericUserGroup(@NotNull GenericUserGroup group, @NotNull Long tenantId, Connection conn) {
        Objects.requireNonNull(group,"Cannot map generic user group from parent org to tenant. Generic user group ID is null.");
        Objects.requireNonNull(tenantId, "Cannot map generic user group from parent org to tenant. Tenant ID is null.");

        // A group already in the tenant maps to itself, so the parent check is skipped.
        if (Objects.equals(group.getOrgId(), tenantId))
            return group;

        checkParentOrg(group.getOrgId(), tenantId, "Cannot load generic user group", conn);

        // cannot map generic user group, as it references an external usergroup
        if (group.getRefType().intValue() == 2) {
            Log.info("Cannot map a generic user group referencing an external usergroup '" + group + "' from parent org '" + group.getOrgId() + "' to tenant '" + tenantId + "'.");
            return null;
        }

        String groupName;
        try {
            groupName = DaoFactory.get(GenericUserGroupDao.class).getReferencedName(group.getId(), conn);
        } catch (JobException | SQLException e) {
            throw new ConfigRuntimeException("Could not get name of referenced local usergroup from org: " + e.getMessage(), e);
        }

        // load local usergroup in tenant
        UserGroup tenantUserGroup;
        try {
            tenantUserGroup = DaoFactory.get(UserGroupDao.class).findByNameInOrg(groupName, tenantId, conn);
        } catch (SQLException | JobException e) {
            throw new ConfigRuntimeException("Could not load usergroup from tenant: " + e.getMessage(), e);
        }

        if (tenantUserGroup == null) {
            Log.warn("Did not find a local usergroup with name '" + groupName + "' in tenant with ID '" + tenantId + "' to map the generic user group id.");
            return null;
        }

        try {
            return DaoFactory.get(GenericUserGroupDao.class).findOrCreate(Long.valueOf(1L), tenantUserGroup.getId(), tenantId, conn);
        } catch (JobException e) {
            throw new ConfigRuntimeException("Could not load generic usergroup from tenant: " + e.getMessage(), e);
        }
    }

    public Set<Long> getGroupTemplateUserGroupIds(Long groupTemplateId, Long tenantId, Connection conn) throws SQLException, JobException {
        GroupTemplateDao groupTemplateDao = DaoFactory.get(GroupTemplateDao.class);

        // A non-tenant reads the template scoped to itself, and its group ids are returned
        // unmapped.
        if(!OrgDao.isTenant(tenantId, conn)) {
            GroupTemplate template = groupTemplateDao.findForTenant(groupTemplateId, tenantId, conn);
            if (template == null)
                return Collections.emptySet();

            return template.getUserGroupIdsList();
        }

        // load group template from parent org
        GroupTemplate template = groupTemplateDao.findById(groupTemplateId, conn);

        if (template == null)
            return Collections.emptySet();

        // check whether the org of the template is the parent of the tenant
        checkParentOrg(template.getOrgId(), tenantId, "Cannot load group template", conn);
        // The user group ids are refreshed before mapping, so the set reflects the parent
        // template's current groups.
        groupTemplateDao.refreshUserGroups(template, conn);

        return mapUserGroupIds(template.getUserGroupIdsList(), tenantId, conn);
    }

    public Set<Long> mapUserGroupIds(Set<Long> groupIds, @NotNull Long tenantId, Connection conn) {
        if(!OrgDao.isTenant(tenantId, conn))
            return groupIds;

        // Groups without a same-named tenant counterpart are dropped, so the result can be smaller
        // than the input.
        return groupIds.stream()
                .map(id -> mapUserGroupId(id, tenantId, conn))
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    @Nullable
    public Long mapIdIfTenant(Long genericGroupId, @NotNull Long currentUserOrgId, Connection conn) {
        // For non-tenants the id is returned as it is, and for tenants it is mapped as a generic
        // user group id.
        if(!OrgDao.isTenant(currentUserOrgId, conn))
            return genericGroupId;

        return mapGenericUserGroupId(genericGroupId, currentUserOrgId, conn);
    }

    /**
     * Checks whether the org is a parent of the tenant.
     *
     * @param orgId    the id of the org to check if this is the parent
     * @param tenantId the id tof the tenant to check if this org is the parent
     * @param conn     the db connection
     *
     * @return if this org is parent of the tenant
     */
    public boolean isParentOfTenant(@NotNull Long orgId, @NotNull Long tenantId, Connection conn){
        Objects.requireNonNull(orgId, "Cannot check tenant and inheritance. OrgId is null.");
        Objects.requireNonNull(tenantId, "Cannot check tenant and inheritance. TenantId is null.");

        // if the parameter orgId is a tenant, then we can return here,
        // as it can never be the parent of another tenantId
        if (OrgDao.isTenant(orgId, conn))
            return false;
        // check if the parameter tenantId is a tenant
        if (!OrgDao.isTenant(tenantId, conn))
            return false;

        Org tenant;
        try {
            tenant = loadTenant(tenantId, conn);
        } catch (SQLException | JobException e) {
            throw new ConfigRuntimeException("Could not load tenant with ID '" + tenantId + "': " + e.getMessage(), e);
        }

        // finally check whether orgId is the parent of the tenant
        return tenant.getParentId() != null && tenant.getParentId().equals(orgId);
    }

    /**
     * Flushes caches that could be related to the given org.
     * @param orgId the org id for which application and web caches should be evicted
     */
    public void refreshOrgCaches(@NotNull Long orgId){
        WorkflowIdLookup.listWorkflowIds(orgId).forEach(OrgCache.getInstance()::evict);
    }

    /**
     * Drops what the business object keeps in the {@link OrgCache} for the org and its tenants.
     *
     * @param orgId       the org id
     * @param configType  the config type of the refreshed data
     * @param boGetter    supplies the business object of the refreshed data
     * @param conn        the db connection
     *
     * @return the number of entries dropped
     */
    public long refresh(@NotNull Long orgId, @NotNull ConfigType configType, @NotNull Supplier<?> boGetter,
                        Connection conn) throws JobException, SQLException {
        Class<?> owner = boGetter.get().getClass();
        long evicted = 0;
        for (Long id : WorkflowIdLookup.listWorkflowIds(orgId))
            evicted += OrgCache.getInstance().evict(id, owner);
        return evicted;
    }

    /**
     * Deletes all configs of a config type for the org/tenant.
     *
     * @param orgOrTenantId        the id of the org/tenant for which the config should be changed
     * @param configType          the config type of the config
     * @param conn                the db connection
     * @param <T>                 the class of the configs
     * @param <U>                 the class of the DAO for the entity
     *
     * @return     the amount of entries which have been changed
     *
     * @throws ConfigRuntimeException    when the db connection is not valid anymore
     */
    public <T extends BusinessObject, U extends BusinessLogic<T>>
    long deleteConfigs(@NotNull Long orgOrTenantId, @NotNull ConfigType configType, Connection conn) throws JobException, SQLException {
        return deleteConfigWith(orgOrTenantId, configType, () -> createConfigInstance(configType), conn);
    }

    public <T extends BusinessObject, U extends BusinessLogic<T>>
    long deleteConfigWith(@NotNull Long orgOrTenantId, @NotNull ConfigType configType, Supplier<BusinessLogic<T>> supplier, Connection conn) throws JobException, SQLException {
        OrgConfigProvider<T, U> provider = requireConfigHandler(configType);

        T pattern = provider.newEntity();
        // The pattern carries only the org id fields, so every config of this type for the org is
        // deleted. This delete applies no rights check.
        setAttributesFromLong(pattern, orgOrTenantId, provider.getOrgIdFieldNames());

        // delete all configs for the org / tenant
        return supplier.get().deleteByPattern(pattern, conn);
    }
}
