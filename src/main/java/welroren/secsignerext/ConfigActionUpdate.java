package welroren.secsignerext;

/**
 * The new value of one inheritable action of a tenant.
 */
public class ConfigActionUpdate {

    private final SignUpType actionType;

    private final Boolean value;

    /**
     * value is a Boolean, so it may be null besides true and false.
     */
    public ConfigActionUpdate(SignUpType actionType, Boolean value) {
        this.actionType = actionType;
        this.value = value;
    }

    public SignUpType getActionType() {
        return actionType;
    }

    public Boolean getValue() {
        return value;
    }
}
