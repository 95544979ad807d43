package welroren.secsignerext;

/**
 * The licensed options of the server. There is no licence: every option answers "not licensed",
 * and no setting turns one on.
 */
public class LicenseInfo {

    /**
     * @return whether the server may act as an OpenID Connect identity provider: never.
     */
    public boolean isOidcProviderEnabled() {
        // The answers are constants that read no state, so repeated calls and all instances always
        // agree.
        return false;
    }

    /**
     * @return whether the licence allows user certificates as soft keys: never.
     */
    public boolean hasSoftKeyOption() {
        return false;
    }

    /**
     * @return whether the licence allows certificates from the D-Trust CSM: never.
     */
    public boolean hasCsmOption() {
        return false;
    }
}
