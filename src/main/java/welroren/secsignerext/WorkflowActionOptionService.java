package welroren.secsignerext;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WflActionOption;

/**
 * Service methods for the options of workflow actions.
 *
 */
@Service(
   module = Module.SIGNATURE_PORTAL,
   scope = ScopeType.REQUEST
)
public class WorkflowActionOptionService {

   /**
    * DAO used for all option lookups; each call queries it, nothing is cached here.
    */
   @Inject
   private WflActionOptionDao actionOptionDao;

   /**
    * Get the only WorkflActionTypeId that exists for this WorkflBaseId.
    * If there are multiple, an Error is thrown.
    *
    * @param workflowActionId the WorkflowAction Id for which we retrieve the WorkflActionTypeId
    * @return the WorkflActionTypeId that this workflowActionId refers to
    */
   public @NotNull Long getActionTypeId(@NotNull Long workflowActionId) throws DbException {
      Objects.requireNonNull(workflowActionId, "Can't get WorkflActionTypeId because workflowActionId is null");
      // The list is normalized before its size is checked.
      List<WflActionOption> optionsList = ListHelper.normalize(this.getActionOptions(workflowActionId));
      if (optionsList.isEmpty()) {
         // An action with no options is treated as a data inconsistency and raises an Error, not a
         // checked exception.
         throw new IllegalAccessError("There are no WflActionOption objects for WorkflowActionId "
            + workflowActionId + ". This should not happen -> DB is inconsistent.");
      } else if (optionsList.size() != 1) {
         // Exactly one option is required; callers with several options must use a method that
         // handles more than one.
         throw new IllegalAccessError("There are more than one WflActionOption "
            + "objects for WorkflowActionId " + workflowActionId + ". This should not happen. "
            + "In this case getWorkflActionTypeIds should be called.");
      }
      // Example: one option with action type ID 3 returns 3; the debug line shows its name and the
      // number.
      Long returnValue = optionsList.get(0).getActionTypeId();
      Log.debug("Received ActionTypeId " + ActionTypeNames.getName(returnValue.intValue()) + " ("
         + returnValue + ") for WorkflowActionId " + workflowActionId);
      return returnValue;
   }

   /**
    * Get all options of this workflow action, ordered by the field "dfltAlternative".
    *
    * @param workflowActionId the current workflow action
    * @return a list of all options that this workflowAction represents.
    */
   public @NotNull List<WflActionOption> getActionOptions(@NotNull Long workflowActionId) throws DbException {
      Objects.requireNonNull(workflowActionId, "Can't get WflActionOptions"
         + " For WorkflowAction because workflowActionId is null");
      WflActionOption filter = new WflActionOption();
      filter.setWorkflowActionId(workflowActionId);
      // Options with a descending default alternative come first, so callers taking the first
      // entry get the default.
      filter.setOrderBy("dfltAlternative DESC");
      return this.actionOptionDao.list(filter);
   }

   /**
    * Get the only WorkflAccessTypeId that exists for this WorkflBaseId.
    * If there are multiple, because of multiple ActionType options that this
    * action refers to, an Error is thrown.
    *
    * @param workflowActionId the WorkflowAction Id for which we retrieve the WorkflAccessTypeId
    * @return the WorkflAccessTypeId that this workflowActionId refers to
    */
   public @NotNull Long getAccessTypeId(@NotNull Long workflowActionId) throws DbException {
      Objects.requireNonNull(workflowActionId, "Can't get WorkflAccessTypeId because workflowActionId is null");
      // Duplicates are removed first, so several options sharing one access type still yield a
      // single ID.
      List<Long> optionsList = this.getActionOptions(workflowActionId).stream()
              .map(WflActionOption::getAccessTypeId)
              .distinct()
              .collect(Collectors.toList());
      if (optionsList.isEmpty()) {
         throw new IllegalAccessError("There are no WflActionOption objects for "
            + "WorkflowActionId " + workflowActionId + ". This should not happen -> DB is inconsistent.");
      } else if (optionsList.size() != 1) {
         // Reached only when the options carry different access type IDs.
         throw new IllegalAccessError("There are more than one WflActionOption "
            + "objects for WorkflowActionId " + workflowActionId + ". This should not happen. "
            + "In this case getWorkflAccessTypeIds should be called.");
      }
      Long returnValue = optionsList.get(0);
      Log.debug("Received AccessTypeId " + TypeNames.getName(returnValue.intValue()) + " (" + returnValue
         + ") for WorkflowActionId " + workflowActionId);
      return returnValue;
   }

   /**
    * Get the only WorkflSigApprovalType that exists for this WorkflBaseId.
    * If there are multiple, because of multiple ActionType options that this
    * action refers to, an Error is thrown.
    *
    * @param workflowActionId the WorkflowAction Id for which we retrieve the WorkflSigApprovalType
    * @return the WorkflSigApprovalType that this workflowActionId refers to
    */
   public @NotNull Long getSigApprovalTypeId(@NotNull Long workflowActionId) throws DbException {
      Objects.requireNonNull(workflowActionId, "Can't get WorkflSigApprovalType"
         + " because workflowActionId is null");
      // Unlike the access type lookup, there is no deduplication: two options with the same
      // approval type still raise this Error.
      List<WflActionOption> optionsList = ListHelper.normalize(this.getActionOptions(workflowActionId));
      if (optionsList.isEmpty()) {
         throw new IllegalAccessError("There are no WflActionOption objects for "
            + "WorkflowActionId " + workflowActionId + ". This should not happen -> DB is inconsistent.");
      } else if (optionsList.size() != 1) {
         throw new IllegalAccessError("There are more than one WflActionOption "
            + "objects for WorkflowActionId " + workflowActionId + ". This should not happen. "
            + "In this case getWorkflSigApprovalTypes should be called.");
      }
      Long returnValue = optionsList.get(0).getSigApprovalTypeId();
      Log.debug("Received SigApprovalId " + TypeNames.getName(returnValue.intValue()) + " (" + returnValue + ")"
         + " for WorkflowActionId " + workflowActionId);
      return returnValue;
   }

   /**
    * @param workflowActionId the WorkflAction for which we want know if it has more than one
    *                         options that the action can perform.
    * @return true if there are more than one WflActionOption objects for this workflAction.
    */
   public boolean hasMultipleActionOptions(@NotNull Long workflowActionId) throws DbException {
      Objects.requireNonNull(workflowActionId, "Can't get WflActionOption"
         + " Count For WorkflowAction because workflowActionId is null");
      WflActionOption filter = new WflActionOption();
      filter.setWorkflowActionId(workflowActionId);
      // Counts instead of loading the rows; zero is treated as a data inconsistency, just like in
      // the lookups above.
      long optionsCount = this.actionOptionDao.count(filter);
      if (optionsCount == 0) {
         throw new IllegalAccessError("There are no WflActionOption "
            + "objects for WorkflowActionId " + workflowActionId
            + ". This should not happen -> DB is inconsistent.");
      }
      return optionsCount > 1;
   }
}
