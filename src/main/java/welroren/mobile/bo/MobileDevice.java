package welroren.mobile.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A mobile device on which a SecSign ID accepts its authentication sessions.
 */
public class MobileDevice extends BusinessObject {

    /**
     * The SecSign ID whose sessions reach this device, by its id.
     */
    private Long secSignIdId;

    private String deviceName;

    public void setSecSignIdId(Long secSignIdId) {
        this.secSignIdId = secSignIdId;
    }

    public String getDeviceName() {
        return deviceName;
    }
}
