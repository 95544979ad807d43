/*
 * Supplies the SMS provider config type and guards one read call and one write call of the v2
 * settings REST class. findById reads no storage but builds a fresh SmsProvConfig with a preset
 * value, and newEntity gives an empty one.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.SmsProvConfig;

public class SmsProviderConfigProvider
    extends OrgConfigProvider<SmsProvConfig, SmsProvConfigRepository> {

  /**
   * canRead matches by the full name, so getSettings of this class needs hasReadRight.
   * updateSettings is checked only against the write set.
   */
  @NotNull
  private static Set<String> readPermissions = Collections.singleton(
      "welroren.secsignid.rest.v2.SmsProviderConfiguration.getSettings");

  @NotNull
  private static Set<String> writePermissions = Collections.singleton(
      "welroren.secsignid.rest.v2.SmsProviderConfiguration.updateSettings");

  @Override
  @NotNull
  public ConfigType getConfigType() {
    return ConfigType.SMS_PROVIDER_CONFIG;
  }

  @Override
  @NotNull
  public Class<SmsProvConfig> getEntityClass() {
    return SmsProvConfig.class;
  }

  @Override
  @NotNull
  public Class<SmsProvConfigRepository> getRepositoryClass() {
    return SmsProvConfigRepository.class;
  }

  @Override
  @NotNull
  public Set<String> readPermissions() {
    return readPermissions;
  }

  @Override
  @NotNull
  public Set<String> writePermissions() {
    return writePermissions;
  }

  @Override
  public SmsProvConfig findById(@NotNull Long orgId) {
    // Each call builds a new object. For example, findById(7L) yields org id 7 and
    // webSmsMaxSmsPerMsg 3, and edits to one result never reach the next call.
    var config = new SmsProvConfig();
    config.setOrgId(orgId);
    // webSmsMaxSmsPerMsg
    config.setWebSmsMaxSmsPerMsg(3L);
    return config;
  }

  @Override
  @NotNull
  public SmsProvConfig newEntity() {
    return new SmsProvConfig();
  }
  
}
