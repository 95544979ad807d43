/*
 * Configuration error that carries only a message, handed to ConfigRuntimeException.
 */
package welroren.secsignerext;

public class ExtensionException extends ConfigRuntimeException {

    private static final long serialVersionUID = -5679711328434808825L;

    public ExtensionException(String msg) {
        super(msg);
    }

}
