package welroren.bo;

import java.util.Objects;

import welroren.secsignerext.BusinessObject;

/**
 * A row of the inheritance settings of an org for one config type (named by its label). The row
 * without a dataproc holds the rights of the type; a row with a dataproc "Type.field" hands the
 * value of that field to the tenant.
 */
public class OrgInheritConfig extends BusinessObject {

    private Long orgId;

    private String configName;

    private Long configTypeId;

    private Long inheritMode;

    private Boolean pageScheme;

    private Boolean devFlag;

    /**
     * Null on the row that holds the rights of the type. Otherwise a "Type.field" naming what is
     * handed to the tenant.
     */
    private String dataproc;

    /**
     * What the dataproc row hands to the tenant.
     */
    private String value;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getConfigName() {
        return configName;
    }

    public void setConfigName(String configName) {
        this.configName = configName;
    }

    public void setConfigTypeId(Long configTypeId) {
        this.configTypeId = configTypeId;
    }

    public Long getInheritMode() {
        return inheritMode;
    }

    public void setInheritMode(Long inheritMode) {
        this.inheritMode = inheritMode;
    }

    public Boolean getPageScheme() {
        return pageScheme;
    }

    public void setPageScheme(Boolean pageScheme) {
        this.pageScheme = pageScheme;
    }

    public Boolean getDevFlag() {
        return devFlag;
    }

    public void setDevFlag(Boolean devFlag) {
        this.devFlag = devFlag;
    }

    public String getDataproc() {
        return dataproc;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Rows are the same setting when they name the same config type and dataproc.
     */
    @Override
    public boolean equals(Object o) {
        // The org, type id, mode and flags are left out. In a set, each config type and dataproc
        // pair appears once, and the rights row, with a null dataproc, is a key of its own.
        return o instanceof OrgInheritConfig && Objects.equals(configName, ((OrgInheritConfig) o).configName)
                && Objects.equals(dataproc, ((OrgInheritConfig) o).dataproc);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so hash-based sets stay consistent.
        return Objects.hash(configName, dataproc);
    }
}
