/*
 * Carries one export or import record: setters fill the creation time, import flag, owning org and
 * payload, but only the owner and payload have getters.
 */
package welroren.bo;

import java.util.Date;

import welroren.secsignerext.BusinessObject;

/**
 * A settings export or a staged settings import of an org: its JSON, gzipped.
 */
public class ConfigImpExport extends BusinessObject {

    private Date created;

    private Boolean isImport;

    private Long ownerOrgId;

    private byte[] data;

    public void setCreated(Date created) {
        this.created = created;
    }

    /**
     * Takes a primitive, so after this call the boxed field cannot be null.
     */
    public void setImport(boolean isImport) {
        this.isImport = isImport;
    }

    public Long getOwnerOrgId() {
        return ownerOrgId;
    }

    public void setOwnerOrgId(Long ownerOrgId) {
        this.ownerOrgId = ownerOrgId;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
