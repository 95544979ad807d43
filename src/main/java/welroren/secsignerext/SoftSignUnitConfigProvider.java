/*
 * Supplies the soft sign unit config type. The list and detail calls need the read right, and the
 * update, certificate-creating, upload and delete calls need the write right. New entities are
 * empty SoftSignUnit objects, lookup by org returns null, and the provider reports itself as not
 * cacheable.
 */
package welroren.secsignerext;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.SoftSignUnit;

public class SoftSignUnitConfigProvider
    extends OrgConfigProvider<SoftSignUnit, SoftSignUnitRepository> {

  @NotNull
  private static Set<String> readPermissions;

  @NotNull
  private static Set<String> writePermissions;

  static {
    // Both sets are assigned in the static initializer, which runs once when the class loads and
    // before any instance can call readPermissions or writePermissions.
    readPermissions = CollectionUtil.setOf(
        "welroren.secsignid.rest.v1.SoftSignUnit.getSoftSignUnitList",
        "welroren.secsignid.rest.v1.SoftSignUnit.getSoftSignUnitDetails"
    );

    writePermissions = CollectionUtil.setOf(
        "welroren.secsignid.rest.v1.SoftSignUnit.updateSoftSignUnit",
        "welroren.secsignid.rest.v1.SoftSignUnit.createCertificateAndSoftSignUnit",
        "welroren.secsignid.rest.v1.SoftSignUnit.uploadSoftSignUnit",
        "welroren.secsignid.rest.v1.SoftSignUnit.deleteSoftSignUnit"
    );
  }

  @Override
  @NotNull
  public ConfigType getConfigType() {
    return ConfigType.SOFT_SIGNUNIT_CONFIG;
  }

  @Override
  @NotNull
  public Class<SoftSignUnit> getEntityClass() {
    return SoftSignUnit.class;
  }

  @Override
  @NotNull
  public Class<SoftSignUnitRepository> getRepositoryClass() {
    return SoftSignUnitRepository.class;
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
  public SoftSignUnit findById(@NotNull Long orgId) {
    // Returns null for every org id, so this provider never yields a stored soft sign unit.
    return null;
  }

  @Override
  @NotNull
  public SoftSignUnit newEntity() {
    return new SoftSignUnit();
  }

  @Override
  public boolean isCacheable() {
    // Overrides the base default of true.
    return false;
  }
}
