package welroren.secpki.bo;

import welroren.secsignerext.BusinessObject;

/**
 * The active root sign unit of a server, which issues the users' soft keys.
 */
public class ActiveSoftSign extends BusinessObject {

    private Long serverId;

    private Long signUnitId;

    public void setServerId(Long serverId) {
        this.serverId = serverId;
    }

    /**
     * Id of the active root sign unit; boxed and null until set.
     */
    public Long getSignUnitId() {
        return signUnitId;
    }

}
