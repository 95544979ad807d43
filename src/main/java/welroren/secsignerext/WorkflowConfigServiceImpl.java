package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowSettings;

/**
 * Service methods for handling Workflow configuration.
 *
 */
@Service(
   module = Module.SIGNATURE_PORTAL,
   scope = ScopeType.REQUEST
)
public class WorkflowConfigServiceImpl {

   @Inject
   private ServerContext serverContext;

   @Inject
   private Connection connection;

   @Inject
   private SignatureProviderDao signatureProviderDao;

   @Inject
   private OrgInheritanceService orgInheritanceService;

   @Inject
   private ScheduleStateUpdater scheduleStateUpdater;

   private WorkflowConf config;

   /**
    * Returns the shared business object for WorkflowConf from the inheritance service, cast to its
    * concrete type.
    */
   public static WorkflowConfBo getConfBo() {
      return (WorkflowConfBo) OrgInheritanceService.createDaoFor(WorkflowConf.class);
   }

   public static WorkflowSettingsBo getSettingsBo() {
      return (WorkflowSettingsBo) OrgInheritanceService.createDaoFor(WorkflowSettings.class);
   }

   /**
    * Load the workflow config form the database or cache.
    * Disable some features if the server does not provide a timestamp service
    * or no seal is available to keep document and protocol signatures valid.
    *
    * @param workflowId the workflow ID
    * @return config object
    * @throws ServiceException in case of an error
    */
   public @NotNull WorkflowConf getConfig(@NotNull Long workflowId) throws ServiceException {
      // if config loaded before, return it
      if (this.config != null) {
         // The config is loaded once per instance and then reused for any workflow ID, since the
         // request scope gives each request its own instance.
         return this.config;
      }

      try {
         // Checked exceptions inside the loader function are rethrown as ConfigRuntimeException,
         // because Function cannot declare them.
         this.config = this.orgInheritanceService.getConfigValue(
            workflowId, ConfigType.WORKFLOW_CONFIG, org -> {
               try {
                  return getConfBo().getByOrgId(org.getOrgId(), this.connection);
               } catch (JobException | SQLException ex) {
                  throw new ConfigRuntimeException(ex.getMessage(), ex);
               }
            }, this.connection);
      } catch (SQLException | JobException e) {
         throw new ServiceException("Cannot load config: " + e.getMessage(), e);
      }

      // Downgrades are made on the loaded object after loading, so server features always override
      // the stored config for this request.
      if (!this.serverContext.getFeatures().isCertValidationEnabled()) {
         config.setCertValidation(Boolean.FALSE);
         config.setCertRevocationCheck(Boolean.FALSE);
      }

      // disable timestamping if no timestamp server is configured
      if (StringUtil.isBlank(this.serverContext.getConfig().getOversigTimeStampServerUrl())) {
         Log.debug("No timestamp server available. Will set timestamping to false in the config.");
         // Both document and protocol timestamping are turned off together when the timestamp
         // server URL is blank.
         config.setTimestampEnabled(Boolean.FALSE);
         config.setProtocolTimestampEnabled(Boolean.FALSE);
      }

      // check if document and protocol signatures are possible at all,
      // if so, check if a remote signature provider for digital seals
      // or a local seal is set up
      if (this.serverContext.getFeatures().isSealingEnabled()) {
         List<?> sigProviders;
         try {
            // The first argument selects the provider kind and the boolean filters the lookup; a
            // remote provider makes a local seal unnecessary.
            sigProviders = this.signatureProviderDao.findProviders(
                  17, true, workflowId);
         } catch (SQLException | JobException | ServiceException e) {
            throw new ServiceException("Cannot load sealing remote signature provider for org id '"
               + workflowId + "' from database: " + e.getMessage(), e);
         }

         if (CollectionUtil.isEmpty(sigProviders)) {
            List<?> sealingCerts;
            try {
               // Local seals are checked only when no remote provider exists.
               sealingCerts = ServerContext.getInstance().getSealService().listSeals(workflowId);
            } catch (SQLException | JobException | ServiceException e) {
               throw new ServiceException("Cannot load seals: " + e.getMessage(), e);
            }

            if (sealingCerts.isEmpty()) {
               Log.debug("Neither a remote signature provider for digital seals nor a local softtoken"
                  + " digitial seal available. Will set signing documents and protocols to false in the config.");
               // Signing is disabled only when sealing is enabled but neither a provider nor a
               // seal exists; if sealing is disabled, these flags are left as loaded.
               config.setSignDocuments(Boolean.FALSE);
               config.setSignProtocols(Boolean.FALSE);
            }
         }
      }

      return this.config;
   }

   /**
    * Load the workflow config from the database.
    *
    * @param workflowId the workflow ID
    * @return config object
    * @throws SQLException in case of an error w/ the db
    * @throws JobException in case of an error w/ the job
    */
   public WorkflowConf loadConfig(@NotNull Long workflowId)
      throws SQLException, JobException{
      return this.orgInheritanceService.getConfigValue(
         workflowId, ConfigType.WORKFLOW_CONFIG,
         workflow -> {
            try {
               // Uses loadByOrgId instead of getByOrgId, and applies none of the feature
               // downgrades of getConfig.
               return getConfBo().loadByOrgId(workflow.getOrgId(), this.connection);
            } catch (JobException | SQLException ex) {
               throw new ConfigRuntimeException(ex.getMessage(), ex);
            }
         },
         this.connection);
   }

   /**
    * Get the list of workflow settings of an organization.
    *
    * @param orgId The organization
    * @return list of settings
    * @throws SQLException in case of an error w/ the db
    * @throws JobException in case of an error w/ the job
    * @throws ServiceException in case of an error
    */
   public @NotNull List<WorkflowSettings> getSettings(@NotNull Long orgId) throws SQLException, JobException, ServiceException {
      return this.orgInheritanceService
         .getConfigList(orgId, ConfigType.WORKFLOW_CONFIG, org -> {
            try {
               return getSettingsBo().listByOrgId(org.getOrgId() , this.connection);
            } catch (JobException | SQLException ex) {
               throw new ConfigRuntimeException(ex.getMessage(), ex);
            }
         }, this.connection);
   }

   /**
    * Get the settings as map
    *
    * @param orgId The organization
    * @return The settings
    * @throws SQLException in case of an error w/ the db
    * @throws JobException in case of an error w/ the job
    * @throws ServiceException in case of an error
    */
   public Map<String, String> getSettingsMap(@NotNull Long orgId) throws SQLException, JobException, ServiceException {
      List<WorkflowSettings> settings = this.getSettings(orgId);
      // Collectors.toMap throws an IllegalStateException on duplicate setting names; a null value
      // also makes it throw.
      return settings.stream().collect(Collectors.toMap(
         WorkflowSettings::getName,
         WorkflowSettings::getValue)
      );
   }

   /**
    * Get a workflow setting given by its name
    *
    * @param settingName The name of the setting
    * @param orgId The organization
    * @return found setting
    * @throws SQLException in case of an error w/ the db
    * @throws JobException in case of an error w/ the job
    * @throws ServiceException in case of an error
    */
   public String getSetting(@NotNull String settingName, @NotNull Long orgId) throws SQLException, JobException, ServiceException {
      return this.orgInheritanceService
         .getConfigString(orgId, ConfigType.WORKFLOW_CONFIG, org -> {
            try {
               return getSettingsBo().getValue(settingName, org.getOrgId(), this.connection);
            } catch (JobException | SQLException ex) {
               throw new ConfigRuntimeException(ex.getMessage(), ex);

            }
         }, this.connection);
   }

   /**
    * Saves the value for the setting specified by its name as business object
    *
    * @param settingName the name of the setting
    * @param settingValue the value of the setting
    * @param orgId The organization
    * @throws ServiceException in case of an error
    * @throws SQLException in case of an error w/ the db
    * @throws JobException in case of an error w/ the job
    */
   public void setSetting(@NotNull String settingName, @Nullable String settingValue, @NotNull Long orgId) throws ServiceException, SQLException, JobException {
      this.orgInheritanceService
         .execute(orgId, ConfigType.WORKFLOW_CONFIG, org -> {
            try {
               getSettingsBo().setValue(settingName, settingValue, org.getOrgId(), this.connection);
               // The returned 1 is only the task result; a SQLException is not caught here and
               // must be passed on by the task type.
               return 1L;
            } catch (JobException ex) {
               throw new ConfigRuntimeException(ex.getMessage(), ex);
            }
         }, this.connection);
   }

   /**
    * Saves the workflow config in the database and updates the cache.
    *
    * @param orgId        organization ID
    * @throws ServiceException in case of an error
    * @throws SQLException     in case of an error w/ the db
    * @throws JobException     in case of an error w/ the job
    */
   public void saveConfig(@NotNull WorkflowConf workflowConf, @NotNull Long orgId)
      throws ServiceException, SQLException, JobException{
      this.orgInheritanceService.updateConfigWith(
         orgId, ConfigType.WORKFLOW_CONFIG,
         workflowConf,
         (organization, workflCfg) -> {
            try {
               getConfBo().save(workflCfg, organization.getOrgId(),
                  this.connection);
               return 1L;
            } catch (JobException | SQLException ex) {
               throw new ConfigRuntimeException(ex.getMessage(), ex);
            }
         }, this.connection);
   }

   public void propagateConfig(@NotNull Long orgId)
           throws JobException, SQLException, ServiceException {
      for (Long workflowId : WorkflowIdLookup.listWorkflowIds(orgId)) {
         // Each workflow is written with its own config: the one that getConfig keeps is dropped first.
         this.config = null;
         this.scheduleStateUpdater.updateSchedules(this.getConfig(workflowId), this.connection);
      }

   }

   /**
    * Refresh the cached workflow settings and the cached workflow config
    * of the given organization.
    *
    * @param orgId the organization whose configurations should be refreshed
    * @return the result of refreshing the workflow config
    * @throws JobException in case of an error w/ the job
    * @throws SQLException in case of an error during DB connection
    */
   public long refreshConfigs(@NotNull Long orgId) throws JobException, SQLException {
      // Settings are refreshed first; only the config refresh result is returned.
      this.orgInheritanceService.refresh(orgId, ConfigType.WORKFLOW_CONFIG,
         WorkflowConfigServiceImpl::getSettingsBo,
         this.connection);
      return this.orgInheritanceService.refresh(orgId,
         ConfigType.WORKFLOW_CONFIG,
         WorkflowConfigServiceImpl::getConfBo,
         this.connection);
   }
}
