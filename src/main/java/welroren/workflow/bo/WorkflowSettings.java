/*
 * Holds one named setting of an org as an org id, a name and a string value, each read and set
 * without checks; the value stays text, so callers parse it themselves.
 */
package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A named workflow setting of an org.
 */
public class WorkflowSettings extends BusinessObject {

    private Long orgId;

    private String name;

    private String value;

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
