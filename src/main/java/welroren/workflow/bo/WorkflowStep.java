package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A step of a workflow (template).
 */
public class WorkflowStep extends BusinessObject {
}
