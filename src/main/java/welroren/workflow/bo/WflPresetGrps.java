/*
 * Pairs a workflow preset with one user group it offers, held as the two ids, presetId and
 * groupId, which callers read and set with no checks on either.
 */
package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A user group that a workflow preset ({@link WorkflowPreset}) offers.
 */
public class WflPresetGrps extends BusinessObject {

    private Long presetId;

    private Long groupId;

    public Long getPresetId() {
        return presetId;
    }

    public void setPresetId(Long presetId) {
        this.presetId = presetId;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }
}
