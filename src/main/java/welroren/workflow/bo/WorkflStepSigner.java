package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A signer of a step of a workflow (template).
 */
public class WorkflStepSigner extends BusinessObject {
}
