/*
 * Supplies the sign-up config type. One REST call is guarded for reading and one for writing, new
 * entities are empty SignUpConf objects, and the lookup ignores which org asks.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.SignUpConf;

public class SignUpConfigProvider
    extends OrgConfigProvider<SignUpConf, SignUpConfRepository> {

  /**
   * Collections.singleton makes both sets immutable. Only getSignUpConfiguration needs the read
   * right, and only updateSignUpConfiguration needs the write right.
   */
  @NotNull
  private static Set<String> readPermissions = Collections.singleton(
      "welroren.secsignid.rest.v1.SignUp.getSignUpConfiguration");

  @NotNull
  private static Set<String> writePermissions = Collections.singleton(
      "welroren.secsignid.rest.v1.SignUp.updateSignUpConfiguration");


  @Override
  @NotNull
  public ConfigType getConfigType() {
    return ConfigType.SIGNUP_CONFIG;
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
  @NotNull
  public SignUpConf findById(@NotNull Long orgId) {
    // The org id is never used here, so every org, whether 1 or 99, gets the same
    // SignUpConfRepository.findDefault result.
    return SignUpConfRepository.findDefault();
  }

  @Override
  @NotNull
  public SignUpConf newEntity() {
    return new SignUpConf();
  }

  @Override
  @NotNull
  public Class<SignUpConf> getEntityClass() {
    return SignUpConf.class;
  }

  @Override
  @NotNull
  public Class<SignUpConfRepository> getRepositoryClass() {
    return SignUpConfRepository.class;
  }
}
