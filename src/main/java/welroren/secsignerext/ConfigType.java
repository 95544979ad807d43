/*
 * Lists the config types a provider can handle, each tied to a fixed label that getLabel and
 * toString both return. isKnownLabel checks a string against those labels through a map it fills
 * from values() on its first call.
 */
package welroren.secsignerext;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public enum ConfigType {
  SIGNUP_CONFIG("SignUpConf"),
  IDPROFILE_CONFIG("IdProfileConf"),
  USER_CONFIG("UserConfig"),
  SOFT_SIGNUNIT_CONFIG("SoftSignUnit"),
  REMOTE_SIGNATURE_RPOVIDER_CONFIG("RemoteSigProv"),
  REMOTE_SIG_SIGNATURE_CONFIG("RemoteSigAndSignatureConf"),
  WORKFLOW_CONFIG("WorkflowConfig"),
  WORKFLOW_PROTOCOL_CONFIG("WorkflowProtocolConfig"),
  WORKFLOW_PRESET_CONFIG("WorkflowPresetConfig"),
  SIGNATURE_ANNOTATION_CONFIG("SignatureAnnotationConfig"),
  STRIPE_CONFIG("StripeConfig"),
  SMS_PROVIDER_CONFIG("SmsProviderConfig");

  @NotNull
  private final String label;

  ConfigType(@NotNull String label) {
    this.label = label;
  }

  @NotNull
  public String getLabel() {
    return label;
  }

  @Override
  public String toString() {
    return label;
  }

  /**
   * Maps each label to its type. It stays null until the first isKnownLabel call fills it, and
   * only that synchronized method touches it.
   */
  private static Map<String, ConfigType> byLabel;

  /**
   * @return if the label is known for a {@link ConfigType}
   */
  public static synchronized boolean isKnownLabel(String label) {
    // Built lazily on the first call; synchronized, so that no caller sees a half-filled map.
    if (byLabel == null) {
      byLabel = new HashMap<>();
      for (ConfigType type : values()) {
        // All twelve labels are distinct, so no put overwrites another, and the map ends with
        // twelve entries.
        byLabel.put(type.getLabel(), type);
      }
    }
    // Matching is exact and case-sensitive, so "SignUpConf" is known and "signupconf" is not. A
    // null label is not known, because no null key is ever stored.
    return byLabel.containsKey(label);
  }

}
