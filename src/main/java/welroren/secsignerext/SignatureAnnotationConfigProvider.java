/*
 * Supplies the signature annotation config type. The list and detail calls need the read right,
 * and the update and delete calls need the write right. New entities are empty SigAnnotation
 * objects. Lookup by org returns null, listing returns an empty list and no audit fields are
 * reported, while normalize clears the entity id.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.bo.SigAnnotation;

public class SignatureAnnotationConfigProvider
    extends OrgConfigProvider<SigAnnotation, SigAnnotationRepository> {

  @NotNull
  private static Set<String> readPermissions = CollectionUtil.setOf(
      "welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationList",
      "welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationDetails");

  /**
   * Only these two names are checked for the write right. canWrite matches whole names by set
   * membership.
   */
  @NotNull
  private static Set<String> writePermissions = CollectionUtil.setOf(
      "welroren.secsignid.rest.v1.SignatureAnnotation.updateSignatureAnnotation",
      "welroren.secsignid.rest.v1.SignatureAnnotation.deleteSignatureAnnotation");
  

  @Override
  @NotNull
  public ConfigType getConfigType() {
    return ConfigType.SIGNATURE_ANNOTATION_CONFIG;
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
  public SigAnnotation findById(@NotNull Long orgId) {
    // Returns null for every org id, so no single stored annotation comes from this provider.
    return null;
  }

  @Override
  @NotNull
  public List<SigAnnotation> listByOrgId(Long orgId) {
    // Returns the same empty result as the base class, so no org gets any annotations listed.
    return Collections.emptyList();
  }

  @Override
  @NotNull
  public SigAnnotation newEntity() {
    return new SigAnnotation();
  }

  @Override
  @NotNull
  public List<String> getAuditFieldNames() {
    // Replaces the base modifiedby and createdby list with an empty list, so no audit fields are
    // reported for SigAnnotation.
    return Collections.emptyList();
  }

  @Override
  public SigAnnotation normalize(SigAnnotation entity) {
    // A null input returns null instead of failing on setId.
    if (entity == null) {
      return entity;
    }
    // normalize values
    entity.setId(null);
    // Works on the same object rather than a copy. For example, an annotation with id 42 comes
    // back with id null and all other fields kept.
    return entity;
  }

  @Override
  @NotNull
  public Class<SigAnnotation> getEntityClass() {
    return SigAnnotation.class;
  }

  @Override
  @NotNull
  public Class<SigAnnotationRepository> getRepositoryClass() {
    return SigAnnotationRepository.class;
  }

}
