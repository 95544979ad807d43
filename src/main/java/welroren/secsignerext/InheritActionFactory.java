package welroren.secsignerext;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgInheritAction;

/**
 * Base class for inherit action factories, contains also the enum value for the type of action
 * and the names of its corresponding operations.
 */
public abstract class InheritActionFactory {

    /**
     * @return the enum value for the action that this factory can create
     */
    @NotNull
    public abstract SignUpType getActionType();

    /**
     * @return the names for the methods that this sign up action should be allowed to execute
     */
    @NotNull
    public abstract Set<String> getOperations();

    /**
     * Creates a new inherit action with the standard values, so it prevents from code repetition
     *
     * @param orgId the associated organization
     * @return the new inherit action
     */
    @NotNull
    public OrgInheritAction createInheritAction(@NotNull Long orgId) {
        // New actions always start disabled and labelled with this factory's type.
        OrgInheritAction action = new OrgInheritAction();
        action.setOrgId(orgId);
        action.setActionType(getActionType().getLabel());
        action.setEnabled(Boolean.FALSE);
        return action;
    }

}
