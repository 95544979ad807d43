package welroren.secsignerext;

/**
 * Is told when a sign unit asks for a PIN.
 */
public interface PinRequestListener {
}
