package welroren.secsignerext;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgInheritConfig;
import welroren.workflow.bo.WorkflowConf;

/**
 * The inheritable config of the workflow presets of the signature portal (the mails that their workflows send), kept in the workflow configuration of the org.
 */
public class MailConfigProvider
    extends OrgConfigProvider<WorkflowConf, WorkflowConfBo> {

  @NotNull
  private static Set<String> readPermissions = CollectionUtil.setOf(
      "welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.getSignaturePortalWorkflowPresetList",
      "welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.getSignaturePortalWorkflowPresetDetails"
  );

  @NotNull
  private static Set<String> writePermissions = CollectionUtil.setOf(
      "welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.createSignaturePortalWorkflowPreset",
      "welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.updateSignaturePortalWorkflowPreset",
      "welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.deleteSignaturePortalWorkflowPreset"
  );

  @Override
  @NotNull
  public ConfigType getConfigType() {
    return ConfigType.WORKFLOW_PRESET_CONFIG;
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
