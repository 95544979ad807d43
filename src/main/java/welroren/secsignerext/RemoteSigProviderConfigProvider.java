/*
 * Supplies the remote signature provider config type to the org config framework. It names the
 * REST calls that need read or write rights, creates empty RemoteSigProv entities and reports no
 * audit fields. Lookup by org returns null, and normalize hands the entity back unchanged.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.RemoteSigProv;

public class RemoteSigProviderConfigProvider
    extends OrgConfigProvider<RemoteSigProv, RemoteSigProvRepository> {

  /**
   * canRead checks set membership by the full name. For example, getRemoteSignatureProviderList
   * passes only if hasReadRight is true, while a name that is in neither set passes at once.
   */
  @NotNull
  private static Set<String> readPermissions = CollectionUtil.setOf(
      "welroren.secsignid.rest.v1.RemoteSignatureProvider.getRemoteSignatureProviderList",
      "welroren.secsignid.rest.v1.RemoteSignatureProvider.getRemoteSignatureProviderDetails"
  );

  /**
   * The three calls listed here (create, update and delete) all pass canWrite only when the
   * caller's rights include hasWriteRight.
   */
  @NotNull
  private static Set<String> writePermissions = CollectionUtil.setOf(
      "welroren.secsignid.rest.v1.RemoteSignatureProvider.updateRemoteSignatureProvider",
      "welroren.secsignid.rest.v1.RemoteSignatureProvider.createRemoteSignatureProvider",
      "welroren.secsignid.rest.v1.RemoteSignatureProvider.deleteRemoteSignatureProvider"

  );


  @Override
  @NotNull
  public ConfigType getConfigType() {
    return ConfigType.REMOTE_SIGNATURE_RPOVIDER_CONFIG;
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
  public RemoteSigProv findById(@NotNull Long orgId) {
    // Returns null for every org id, so this provider never yields a stored entity.
    return null;
  }

  @Override
  @NotNull
  public RemoteSigProv newEntity() {
    return new RemoteSigProv();
  }

  @Override
  @NotNull
  public List<String> getAuditFieldNames() {
    // Replaces the base list of modifiedby and createdby with an empty list, so no field of
    // RemoteSigProv is treated as an audit field.
    return Collections.emptyList();
  }

  @Override
  @NotNull
  public Class<RemoteSigProv> getEntityClass() {
    return RemoteSigProv.class;
  }

  @Override
  @NotNull
  public Class<RemoteSigProvRepository> getRepositoryClass() {
    return RemoteSigProvRepository.class;
  }

  @Override
  public RemoteSigProv normalize(RemoteSigProv entity) {
    if (entity == null) {
      return entity;
    }
    return entity;
  }

}
