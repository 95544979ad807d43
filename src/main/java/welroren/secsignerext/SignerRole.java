/*
 * Maps a workflow action id to the role shown for a signer, each role carrying a translation code.
 */
package welroren.secsignerext;

import java.util.Optional;

public enum SignerRole {
  SIGNER("80000123"),
  REVIEWER("81001128"),
  PLACEHOLDER("80000277");

  private final String code;

  /**
   * Action id 1 gives REVIEWER, and ids 2 to 5, 8, 9, 17, 18, 21, 24 and 25 give SIGNER; any other
   * id gives empty and so no signer title. PLACEHOLDER is never returned here because SignerItem
   * sets it directly.
   */
  public static Optional<SignerRole> fromRoleId(int roleId) {
    switch (roleId) {
      case 2:
      case 3:
      case 4:
      case 5:
      case 8:
      case 9:
      case 17:
      case 18:
      case 21:
      case 24:
      case 25:
        return Optional.of(SIGNER);
      case 1:
        return Optional.of(REVIEWER);
      default:
        return Optional.empty();
    }
  }

  public String getCode() {
    return code;
  }

  SignerRole(String code) {
    this.code = code;
  }
}
