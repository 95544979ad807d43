package welroren.secsignerext;

import java.util.Properties;

/**
 * How the signing client reaches a health-telematics connector (file connectorAccess.properties).
 */
public class ConnectorProperties extends Properties {

    private static final long serialVersionUID = 1L;

    /**
     * @return whether a connector is set, i.e. the file names its URL.
     */
    public boolean isConfigured() {
        // Only the url key decides this; the file's other keys are not consulted.
        return getProperty("url") != null;
    }
}
