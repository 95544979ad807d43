/*
 * Binds the sign-up action type to the three sign-up REST calls it covers. getOperations returns
 * those calls as a fixed static set.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class SignUpTypeProvider
    extends InheritActionFactory {

  /**
   * The set is wrapped as unmodifiable, so callers of getOperations cannot add or remove calls
   * from this shared set.
   */
  @NotNull
  private static final Set<String> operations = Collections.unmodifiableSet(
      CollectionUtil.setOf(
              "welroren.secsignid.rest.v1.SignUp.getSignUpInviteList",
              "welroren.secsignid.rest.v1.SignUp.getSignUpRequestList",
              "welroren.secsignid.rest.v1.SignUp.sendSignUpInvite"));

  @NotNull
  @Override
  public SignUpType getActionType() {
    return SignUpType.SIGNUP;
  }

  @Override
  @NotNull
  public Set<String> getOperations() {
    return operations;
  }
}
