package welroren.mobile.portal.bo;

/**
 * The API app that a folder of type 9 belongs to.
 */
public interface PortalApiApp {

    /**
     * Folder.getApiApp always returns null, so folders here never yield one.
     */
    String getAppName();

    String getAppId();
}
