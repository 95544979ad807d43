package welroren.secsignerext;

/**
 * Gives the sign units the dialogs they show besides PIN dialogs.
 */
public interface DialogProvider {
}
