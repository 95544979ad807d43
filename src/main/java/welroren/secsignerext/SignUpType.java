package welroren.secsignerext;

import java.util.HashMap;
import java.util.Map;

public enum SignUpType {

  SIGNUP("SignUp");

  private final String label;

  SignUpType(String label) {
    this.label = label;
  }

  public String getLabel() {
    return label;
  }

  @Override
  public String toString() {
    return label;
  }

  private static Map<String, SignUpType> byLabel;

  /**
   * @return if the label is known for a SignUpType
   */
  public static synchronized boolean isKnownLabel(String label) {
    // The lookup map is built lazily on the first call; synchronized, so that no caller sees a
    // half-filled map.
    if (byLabel == null) {
      byLabel = new HashMap<>();
      for (SignUpType type : values()) {
        byLabel.put(type.getLabel(), type);
      }
    }
    // Matches the exact label string, with case counting.
    return byLabel.containsKey(label);
  }

}
