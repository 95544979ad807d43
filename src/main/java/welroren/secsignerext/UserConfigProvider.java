/*
 * Supplies the user config type. getUserConfiguration needs the read right and
 * updateUserConfiguration needs the write right. Entities are UserConfig objects, loaded per org
 * through UserConfigRepository.findById.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.UserConfig;

public class UserConfigProvider
    extends OrgConfigProvider<UserConfig, UserConfigRepository> {

  /**
   * Both are immutable single-element sets, so for example canRead with getUserConfiguration
   * depends on hasReadRight, while any other name passes.
   */
  @NotNull
  private static Set<String> readPermissions = Collections.singleton(
      "welroren.secsignid.rest.v1.UserConfiguration.getUserConfiguration");

  @NotNull
  private static Set<String> writePermissions = Collections.singleton(
      "welroren.secsignid.rest.v1.UserConfiguration.updateUserConfiguration");


  @Override
  @NotNull
  public ConfigType getConfigType() {
    return ConfigType.USER_CONFIG;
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
  public UserConfig findById(@NotNull Long orgId) {
    // Passes the org id straight to the repository, which alone decides the result for an org
    // without an entry.
    return UserConfigRepository.findById(orgId);
  }

  @Override
  @NotNull
  public UserConfig newEntity() {
    return new UserConfig();
  }

  @Override
  @NotNull
  public Class<UserConfig> getEntityClass() {
    return UserConfig.class;
  }

  @Override
  @NotNull
  public Class<UserConfigRepository> getRepositoryClass() {
    return UserConfigRepository.class;
  }
}
