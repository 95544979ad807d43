package welroren.secsignerext;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * The inheritable config of the protocol (report) of the signature portal workflows, kept in the workflow configuration of the org
 * like the {@link WorkflowConfigProvider}'s.
 */
public class ReportConfigProvider
    extends WorkflowConfigProvider {

  /**
   * Holds the permission names that give read access to this config; both sets are fixed at class
   * load.
   */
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
    // This type keeps the protocol config apart from other configs in the org's workflow
    // configuration.
    return ConfigType.WORKFLOW_PROTOCOL_CONFIG;
  }

  @Override
  @NotNull
  public Set<String> readPermissions() {
    // Returns the shared static set itself, so callers must not change it.
    return readPermissions;
  }

  @Override
  @NotNull
  public Set<String> writePermissions() {
    return writePermissions;
  }
}
