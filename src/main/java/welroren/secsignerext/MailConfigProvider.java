package welroren.secsignerext;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * The inheritable config of the workflow presets of the signature portal (the mails that their workflows send), kept in the workflow configuration of the org
 * like the {@link WorkflowConfigProvider}'s.
 */
public class MailConfigProvider
    extends WorkflowConfigProvider {

  /**
   * Fully qualified method names kept as text: renaming a preset resource method without changing
   * them here goes unnoticed by the compiler.
   */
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
    // The presets are kept under this type; only this type and the permission sets differ from the
    // inherited provider.
    return ConfigType.WORKFLOW_PRESET_CONFIG;
  }

  @Override
  @NotNull
  public Set<String> readPermissions() {
    // Each call returns the same static set, not a copy.
    return readPermissions;
  }

  @Override
  @NotNull
  public Set<String> writePermissions() {
    return writePermissions;
  }
}
