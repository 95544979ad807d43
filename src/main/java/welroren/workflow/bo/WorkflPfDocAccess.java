package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;

/**
 * The access of a signer to the documents of a workflow portfolio step.
 */
public class WorkflPfDocAccess extends BusinessObject {
}
