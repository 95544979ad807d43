package welroren.mobile.bo;

import welroren.secsignerext.BusinessObject;

/**
 * An authenticator model (AAGUID) that a server allows to register.
 */
public class AllowedAaguid extends BusinessObject {

    private Long serverId;

    /**
     * The AAGUID as text. There is one row per allowed model and server.
     */
    private String aaguid;

    public void setServerId(Long serverId) {
        this.serverId = serverId;
    }

    public String getAaguid() {
        return aaguid;
    }

    public void setAaguid(String aaguid) {
        this.aaguid = aaguid;
    }
}
