package welroren.secsignerext;

/**
 * Is told when the state of a sign unit changes.
 */
public interface SignUnitStateListener {
    /**
     * A listener may refuse the change by throwing PropertyVetoException.
     */
    void onSignUnitStateChanged(SignUnit unit, CardInfo card, SignUnitEventCode code) throws java.beans.PropertyVetoException;

    void onReset();
}
