package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A signature annotation of a document of a workflow portfolio step.
 */
public class WflPfDocSigAnnot extends BusinessObject {
}
