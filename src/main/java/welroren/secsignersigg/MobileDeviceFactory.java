package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.SecSignID;
import welroren.secsignerext.*;

/**
 * Reads the mobile devices of the SecSign IDs (table MobileDevice).
 */
public class MobileDeviceFactory extends BusinessLogic<MobileDevice> {

    public MobileDeviceFactory() {
        super(MobileDevice.class);
    }

    /**
     * @param deviceId the device, or null for all of the SecSign ID.
     */
    public MobileDevice[] getMobileDevices(SecSignID secSignId, Long deviceId, Connection con) throws SQLException {
        MobileDevice pattern = new MobileDevice();
        // Devices are matched by the SecSign ID's own id.
        pattern.setSecSignIdId(secSignId.getId());
        // Null is meant to match every device of the SecSign ID, as the parameter describes.
        pattern.setId(deviceId);
        // An empty array when no device matches.
        return findByPattern(pattern, con).toArray(new MobileDevice[0]);
    }
}
