/*
 * Represents one signer of a workflow step in the signatories list. buildSignerItems turns a step,
 * its action options and its signers into items, and toTemplateMap renders each item as translated
 * strings. All signers of one step share that step's action names, processing status and
 * last-modified time.
 */
package welroren.secsignerext;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import welroren.workflow.bo.WflActionOption;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfStep;

public class SignerItem {
  private final String signerId;
  private final UserType userType;
  private final ProcessingStatus status;
  private final String email;
  private final List<String> actions;
  private final Optional<SignerRole> signerRole;
  private final Optional<Instant> lastModified;

    public SignerItem(String signerId, UserType userType, ProcessingStatus status, String email,
            List<String> actions, Optional<Instant> lastModified, Optional<SignerRole> signerRole) {
    this.signerId = signerId;
    this.userType = userType;
    this.status = status;
    this.email = email;
    this.actions = actions;
    this.lastModified = lastModified;
    this.signerRole = signerRole;
  }

    public static List<SignerItem> buildSignerItems(WorkflPfStep step, List<WflActionOption> actionOptions,
            List<WflPfStepSigner> signers) {

    // Action ids are looked up in the name map as strings; an id with no entry puts null into the
    // list.
    Map<String, String> actionTypeMap = ActionTypeNames.getNameMap();
    List<String> actions = actionOptions.stream()
            .map(WflActionOption::getActionId)
            .map(id -> actionTypeMap.get(String.valueOf(id)))
            .collect(Collectors.toList());
    // The placeholder role applies only when the step has exactly one signer. Otherwise every
    // signer, placeholder or not, gets the role derived from the first action option; for example,
    // two signers with first option id 1 both become REVIEWER.
    boolean singleSigner = signers.size() == 1;
    return signers.stream()
            .map(signer -> new SignerItem(
                    signer.getDisplayName(),
                    new UserType(signer.getUserTypeId()),
                    step.isProcessed() ? ProcessingStatus.PROCESSED : ProcessingStatus.NOT_PROCESSED,
                    signer.getEmailAddress(),
                    actions,
                    Optional.ofNullable(step.getLastModified()).map(d -> Instant.ofEpochMilli(d.getTime())),
                    signer.isPlaceholder() && singleSigner
                            ? Optional.of(SignerRole.PLACEHOLDER)
                            : resolveSignerRole(actionOptions)
            ))
            .collect(Collectors.toList());
  }

  /**
   * Only the first action option decides the role; an empty list gives no role.
   */
  private static Optional<SignerRole> resolveSignerRole(List<WflActionOption> actionOptions) {
    return actionOptions.isEmpty()
            ? Optional.empty()
            : SignerRole.fromRoleId(actionOptions.get(0).getActionId());
  }

  /**
   * Each status code is used as a translation key when toTemplateMap fills "status".
   */
  public enum ProcessingStatus {
    PROCESSED("86040100"),
    NOT_PROCESSED("86040101");

    private final String code;

    ProcessingStatus(String code) {
      this.code = code;
    }
  }

  public Map<String, String> toTemplateMap(Translator translator, Locale locale) {
    Map<String, String> map = new HashMap<>();
    // "name" receives the signer's display name, which buildSignerItems passes in as signerId.
    map.put("name", signerId);
    map.put("user_type", translator.translate(userType.getTranslationKey(), locale));
    map.put("action",
            actions.stream()
                    .map(action -> translator.translate(action, locale))
                    .collect(Collectors.joining(", "))
    );
    map.put("status", translator.translate(status.code, locale));

    // The medium localized date-time style follows the viewer's locale.
    DateTimeFormatter formatter = DateTimeFormatter
            .ofLocalizedDateTime(FormatStyle.MEDIUM)
            .withLocale(locale);

    // The time is shown in the server's default time zone, and "last_modified" is left out when
    // the step has no date.
    lastModified
            .map(i -> i.atZone(ZoneId.systemDefault()))
            .map(formatter::format)
            .ifPresent(formatted -> map.put("last_modified", formatted));

    /*
     * A signer can also be a placeholder
     */
    signerRole.ifPresent(role -> map.put("signer_title", translator.translate(role.getCode(), locale)));

    return map;
  }
}
