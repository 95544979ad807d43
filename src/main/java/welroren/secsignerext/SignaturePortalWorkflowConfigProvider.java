/*
 * Supplies the workflow config type for the signature portal, backed by WorkflowConf entities and
 * WorkflowConfBo lookups by org. One read call and one write call of the portal workflow config
 * REST class are guarded. normalize passes entities through, and the default inheritance config
 * differs from the base only in its inherit mode.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgInheritConfig;
import welroren.workflow.bo.WorkflowConf;

public class SignaturePortalWorkflowConfigProvider
    extends OrgConfigProvider<WorkflowConf, WorkflowConfBo> {

  @NotNull
  private static Set<String> readPermissions = Collections.singleton(
      "welroren.secsignid.rest.signatureportal.v1.SPWorkflowConfig.getSignaturePortalWorkflowConfiguration"
  );

  @NotNull
  private static Set<String> writePermissions = Collections.singleton(
      "welroren.secsignid.rest.signatureportal.v1.SPWorkflowConfig.updateSignaturePortalWorkflowConfiguration"
  );

  @Override
  @NotNull
  public ConfigType getConfigType() {
    // Its label "WorkflowConfig" also becomes the config name in createDefaultConfig and the key
    // of the base equals and hashCode.
    return ConfigType.WORKFLOW_CONFIG;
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
  public WorkflowConf findById(@NotNull Long orgId) {
    // Delegates the lookup straight to WorkflowConfBo.findById with the given org id.
    return WorkflowConfBo.findById(orgId);
  }

  @Override
  @NotNull
  public WorkflowConf newEntity() {
    return new WorkflowConf();
  }

  @Override
  public WorkflowConf normalize(WorkflowConf entity) {
    if (entity == null) {
      return entity;
    }
    return entity;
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
    // Starts from the base default, which sets the org id, the name "WorkflowConfig", page scheme
    // false, dev flag false and mode ConfigRights.INHERITED. It then replaces only the mode with
    // 3, so org 5 gets mode 3 and everything else as in the base.
    var config = super.createDefaultConfig(orgId);
    config.setInheritMode(3L);
    return config;
  }
}
