package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.SmsProvConfig;

/**
 * Request scoped service for SMS provider configuration per organization.
 */
@Service(module = Module.IDSERVER, scope = ScopeType.REQUEST)
public class SmsProvConfService {

    /**
     * The server parameters and properties.
     */
    @Inject
    private ServerContext settings;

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
     * @return the service to access the sms provider configuration table.
     */
    private final SmsProvConfigRepository getSmsProvConfigDao() {
        return (SmsProvConfigRepository) OrgInheritanceService.createDaoFor(SmsProvConfig.class);
    }

    /**
     * @param orgId the unique ID of the organization for which to get the config.
     * @return the SMS Provider Config of a specific organization.
     */
    public SmsProvConfig getSmsProvConfig(@NotNull Long orgId)
            throws SQLException, JobException {
        // Resolved through the inheritance service, so the result may come from a parent org.
        return this.orgInheritanceService.getConfigObject(orgId, ConfigType.SMS_PROVIDER_CONFIG, this.connection);
    }

    /**
     * Update the SMS provider configuration if it exists or insert it as a new object.
     *
     * @param smsProvConfig the SMS provider configuration which is set in the SMS provider configuration table.
     * @param orgId         the unique ID of the organization for which the caller saves the configuration.
     */
    public void saveSmsProvConfig(@NotNull SmsProvConfig smsProvConfig, @NotNull Long orgId)
            throws ServiceException, SQLException, JobException {

        //Update the organization specific configurations
        this.orgInheritanceService.updateConfigWith(orgId, ConfigType.SMS_PROVIDER_CONFIG, smsProvConfig,
                (holder, config) -> {
                    upsertSmsProvConfig(config, holder.getOrgId());
                    // The returned count is always 1, whatever the upsert did.
                    return 1L;
                },
                this.connection);
    }

    /**
     * Upsert SMS provider configuration if it exists or insert it as a new object.
     *
     * @param smsProvConfig the SMS provider configuration which is set in the SMS provider configuration table.
     * @param orgId         the unique ID of the organization for which to get the config.
     */
    private final void upsertSmsProvConfig(final SmsProvConfig smsProvConfig, final Long orgId)
            throws JobException, SQLException {
        Objects.requireNonNull(smsProvConfig, "Cannot update SMS configuration for an orgid because the smsConfig is null!");
        Objects.requireNonNull(orgId, "Cannot update SMS configuration for an orgid because orgid is null!");

        SmsProvConfig searchExpr = new SmsProvConfig();
        searchExpr.setOrgId(orgId);

        List<SmsProvConfig> existingConfigs =
                getSmsProvConfigDao().findByPattern(searchExpr, this.connection);

        // The change date is set on both the insert and the update path.
        smsProvConfig.setDateChanged(new Date());

        // No row for the org means insert; otherwise the existing rows for that org are updated.
        if (existingConfigs.isEmpty()) {
            try {
                getSmsProvConfigDao().insert(smsProvConfig, this.connection);
            } catch (ScheduleException e) {
                throw new JobException("Cannot insert sms config: " + e.getMessage(), e);
            }

        } else {
            try {
                List<String> notUpdateList = new LinkedList<>();

                // Null secrets and sender are listed for setNullAttributes, which the DAO
                // receives when at least one of these four fields is null.
                if (smsProvConfig.getWebSmsAccessToken() == null) {
                    notUpdateList.add("webSmsAccessToken");
                }

                if (smsProvConfig.getNexmoApiKey() == null) {
                    notUpdateList.add("nexmoApiKey");
                }

                if (smsProvConfig.getNexmoReqSigSecret() == null) {
                    notUpdateList.add("nexmoReqSigSecret");
                }

                if (smsProvConfig.getSenderNameOrNmbr() == null) {
                    notUpdateList.add("senderNameOrNmbr");
                }

                if (!notUpdateList.isEmpty()) {
                    smsProvConfig.setNullAttributes(notUpdateList.toArray(new String[0]));
                }
                getSmsProvConfigDao().update(smsProvConfig, searchExpr, this.connection);
            } catch (ScheduleException e) {
                throw new JobException("Cannot update SMS config: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Read the Default Sender label or Number from the Sms Provider Configuration.
     *
     * @param orgId the unique ID of the organization, for which to load the configuration.
     * @return the default sender name or number, or null if none is set or it cannot be read.
     */
    public String getDefaultSender(@NotNull final Long orgId) {
        String defaultSender = null;

        try {
            SmsProvConfig smsProvConfig =
                    getSmsProvConfig(orgId);

            // A null config from getSmsProvConfig throws here and is caught below, so the result
            // is null as well.
            if (smsProvConfig.getSenderNameOrNmbr() == null) {
                defaultSender = null;
            } else {
                defaultSender = smsProvConfig.getSenderNameOrNmbr();
            }
        } catch (Exception e) {
            Log.error(e, "Can't get SMS Provider Config to read default sender");
            defaultSender = null;
        }

        return defaultSender;
    }

    /**
     * Delete all SMS provider configs for the given organization.
     *
     * @param orgId the unique ID of the organization, for which to load the configuration.
     * @return the result of deleting the configurations.
     */
    public long deleteSmsProvConfig(@NotNull final Long orgId)
            throws JobException, SQLException {
        return this.orgInheritanceService.deleteConfigs(orgId, ConfigType.SMS_PROVIDER_CONFIG, this.connection);
    }


    /**
     * Imports the sms provider settings from properties to the database settings.
     */
    public void importSmsProvConfigFromProperties() throws SQLException, JobException, ServiceException {
        Long existSmsProv = getSmsProvConfigDao().count(this.connection);
        // Any existing row in any org stops the import, so it runs at most once per database.
        if (existSmsProv > 0) {
            //Return if any sms provider config settings exist in database to avoid duplicates
            return;
        }

        Long orgId = this.settings.getDefaultOrgId(this.connection);

        SmsProperties smsProperties = this.settings.getProperties();
        Log.info("Importing SMS Provider Settings from the properties to the DB.");

        SmsProvConfig smsProvConfig = new SmsProvConfig();

        smsProvConfig.setOrgId(orgId);
        smsProvConfig.setWebSmsAccessToken(smsProperties.getWebSmsAccessToken());
        smsProvConfig.setNexmoApiKey(smsProperties.getNexmoApiKey());
        smsProvConfig.setNexmoReqSigSecret(smsProperties.getNexmoReqSigSecret());
        smsProvConfig.setSenderNameOrNmbr(smsProperties.getSenderNameOrNmbr());

        // Saved through the normal path, so inheritance handling also applies to imported values.
        saveSmsProvConfig(smsProvConfig, orgId);
    }

}
