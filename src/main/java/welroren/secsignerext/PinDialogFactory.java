package welroren.secsignerext;

/**
 * Makes the dialogs that the sign units show.
 */
public interface PinDialogFactory {
    /**
     * The PIN length bounds are boxed, so either may be passed as null.
     */
    PinDialog createPinDialog(Certificate certificate, Integer minPinLength, Integer maxPinLength, String title,
            boolean secureEntry, boolean canPinHandling, boolean requireOnLosingFocus);

    InputDialog createInputDialog(String title, String label);
}
