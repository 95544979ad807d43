package welroren.secsignerext;

import java.util.Properties;

/**
 * The settings of the signing client, read from its settings file.
 */
public class SignerConfig extends Properties {

    /**
     * This is the serial version for the serializable Properties base class.
     */
    private static final long serialVersionUID = 1L;
}
