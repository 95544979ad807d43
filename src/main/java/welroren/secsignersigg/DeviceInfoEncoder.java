package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welroren.mobile.bo.MobileDevice;
import welroren.user.bo.IdProfile;

/**
 * Writes a user's mobile devices and profile as JSON.
 */
public class DeviceInfoEncoder {

    /**
     * @return {@code {"devices": [<device names>], "email": <e-mail address>}} (each may be null).
     */
    public static String encode(MobileDevice[] devices, IdProfile profile) {
        Map<String, Object> info = new HashMap<>();
        // Without a device array, the devices key is left out entirely.
        if (devices != null) {
            List<String> names = new ArrayList<>();
            for (MobileDevice device : devices) names.add(device.getDeviceName());
            info.put("devices", names);
        }
        // The email key is always written, with null when there is no profile.
        info.put("email", profile == null ? null : profile.getEmailAddress());
        return JsonUtil.toJson(info);
    }
}
