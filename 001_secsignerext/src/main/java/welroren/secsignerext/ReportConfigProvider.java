package welroren.secsignerext;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgInheritConfig;
import welroren.workflow.bo.WorkflowConf;

/**
 * The inheritable config of the protocol (report) of the signature portal workflows, kept in the workflow configuration of the org.
 */
public class ReportConfigProvider
    extends OrgConfigProvider<WorkflowConf, WorkflowConfBo> {

  @NotNull
  private static Set<String> readPermissions = CollectionUtil.setOf(
      "welroren.secsignid.rest.signatureportal.v1.SPWorkflowProtocolConfig.getSignaturePortalWorkflowProtocolConfiguration"
  );

  @NotNull
  private static Set<String> writePermissions = CollectionUtil.setOf(
      "welroren.secsignid.rest.signatureportal.v1.SPWorkflowProtocolConfig.updateSignaturePortalWorkflowProtocolConfiguration"
  );

  @Override
  @NotNull
  public ConfigType getConfigType() {
    return ConfigType.WORKFLOW_PROTOCOL_CONFIG;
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
    var config = super.createDefaultConfig(orgId);
    // Inherited and modifiable, like the other workflow configs.
    config.setInheritMode(3L);
    return config;
  }
}
