package welroren.secsignerext;

/**
 * Is told when the smart cards are reset.
 */
public interface SmartCardListener {
    /**
     * SmartCardManager.onReset calls this after it has cleared its attribute certs.
     */
    void onReset();
}
