/*
 * Holds a preset's org id and name, with setters only and no getters or checks on either value.
 */
package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A workflow preset of an org.
 */
public class WorkflowPreset extends BusinessObject {

    private Long orgId;

    private String name;

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public void setName(String name) {
        this.name = name;
    }
}
