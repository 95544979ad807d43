/*
 * Holds a seal configuration of an org: its short name and description, the user id behind the
 * signing certificate, the remote signature provider, and who last changed it and when. Apart from
 * getShortName, the class offers only setters, so its other values are only written through this
 * class.
 */
package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A seal configuration at SecPKI: the seal (certificate and remote signature provider) that documents are sealed with.
 */
public class SealConfig extends BusinessObject {

    private Long sealConfigId;

    private Long orgId;

    private String shortName;

    private String description;

    private Long sigCertUserIdId;

    private Long remoteSigProvId;

    private Long modifiedBy;

    /**
     * Fully qualified because the file does not import java.util.Date.
     */
    private java.util.Date dateChanged;

    public void setSealConfigId(Long sealConfigId) {
        this.sealConfigId = sealConfigId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setSigCertUserIdId(Long sigCertUserIdId) {
        this.sigCertUserIdId = sigCertUserIdId;
    }

    public void setRemoteSigProvId(Long remoteSigProvId) {
        this.remoteSigProvId = remoteSigProvId;
    }

    public void setModifiedBy(Long modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    public void setDateChanged(java.util.Date dateChanged) {
        this.dateChanged = dateChanged;
    }

}
