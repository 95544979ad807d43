package welroren.secsignerext;

/**
 * Interface for the computation of the hash over a workflow document for the workflow history
 */
public interface WorkflowDocumentHashProvider
{
  /**
   * Computes a hash over a workflow document read from its storage file or, if there is none, over the document held by the item
   * @param workflowItem The workflow document presented as WorkflowItem object. It either references a storage file or contains the document itself
   * @return A PkceChallenge containing the hash over the document
   */
  PkceChallenge computeDocumentHash(WorkflowItem workflowItem);
}
