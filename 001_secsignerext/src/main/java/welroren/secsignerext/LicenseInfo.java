package welroren.secsignerext;

/**
 * The server's licence and its options. This server has no licence: every licensed option
 * answers "not licensed".
 */
public class LicenseInfo {

    /**
     * @return whether the licence allows user certificates as soft keys.
     */
    public boolean hasSoftKeyOption() {
        return false;
    }

    /**
     * @return whether the licence allows certificates from the D-Trust CSM.
     */
    public boolean hasCsmOption() {
        return false;
    }
}
