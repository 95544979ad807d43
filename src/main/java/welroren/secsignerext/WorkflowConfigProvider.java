/*
 * Supplies the remote signature config type, labelled "RemoteSigAndSignatureConf", on top of
 * WorkflowConf entities and WorkflowConfBo lookups. Its read and write calls come from the v1
 * RemoteSignatureConfiguration REST class. Its default inheritance config carries inherit mode 3
 * in place of ConfigRights.INHERITED.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgInheritConfig;
import welroren.workflow.bo.WorkflowConf;

public class WorkflowConfigProvider
    extends OrgConfigProvider<WorkflowConf, WorkflowConfBo> {

  /**
   * Each name is split over two literals that join at compile time into one full class-and-method
   * string, so the split point has no effect on matching.
   */
  @NotNull
  private static Set<String> readPermissions = Collections.singleton("welroren.secsignid.rest.v1"
      + ".RemoteSignatureConfiguration.getRemoteSignatureConfiguration");

  @NotNull
  private static Set<String> writePermissions = Collections.singleton("welroren.secsignid.rest"
      + ".v1.RemoteSignatureConfiguration.updateRemoteSignatureConfiguration");


  @Override
  @NotNull
  public ConfigType getConfigType() {
    return ConfigType.REMOTE_SIG_SIGNATURE_CONFIG;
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
  public WorkflowConf findById(@NotNull Long orgId) {
    // Delegates straight to WorkflowConfBo.findById, the same lookup the signature portal workflow
    // provider uses.
    return WorkflowConfBo.findById(orgId);
  }

  @Override
  @NotNull
  public WorkflowConf newEntity() {
    return new WorkflowConf();
  }

  @Override
  @NotNull
  public Class<WorkflowConf> getEntityClass() {
    return WorkflowConf.class;
  }

  @Override
  @NotNull
  public Class<WorkflowConfBo> getRepositoryClass() {
    return WorkflowConfBo.class;
  }

  @Override
  @NotNull
  public OrgInheritConfig createDefaultConfig(@NotNull Long orgId) {
    // Keeps the base default apart from the mode. For example, org 5 gets org id 5, name
    // "RemoteSigAndSignatureConf", page scheme and dev flag false, and mode 3.
    var config = super.createDefaultConfig(orgId);
    config.setInheritMode(3L);
    return config;
  }
}
