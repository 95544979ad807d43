/*
 * Supplies the Stripe config type. It guards getSettings with the read right and changeSettings
 * with the write right in the v2 Stripe REST class. New entities are empty StripeConfig objects,
 * and lookup by org returns null.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.StripeConfig;

public class StripeConfigProvider
    extends OrgConfigProvider<StripeConfig, StripeConfigRepository> {

  /**
   * The check is exact set membership, so only this full name needs hasReadRight in canRead, and
   * any other name passes that check at once.
   */
  @NotNull
  private static Set<String> readPermissions = Collections.singleton(
      "welroren.secsignid.rest.v2.StripeConfiguration.getSettings"
  );

  @NotNull
  private static Set<String> writePermissions = Collections.singleton(
      "welroren.secsignid.rest.v2.StripeConfiguration.changeSettings"
  );

  @Override
  @NotNull
  public ConfigType getConfigType() {
    return ConfigType.STRIPE_CONFIG;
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
  public StripeConfig findById(@NotNull Long orgId) {
    // Returns null for every org id, so no stored Stripe config comes from this provider.
    return null;
  }

  @Override
  @NotNull
  public StripeConfig newEntity() {
    return new StripeConfig();
  }

  @Override
  @NotNull
  public Class<StripeConfig> getEntityClass() {
    return StripeConfig.class;
  }

  @Override
  @NotNull
  public Class<StripeConfigRepository> getRepositoryClass() {
    return StripeConfigRepository.class;
  }
}
