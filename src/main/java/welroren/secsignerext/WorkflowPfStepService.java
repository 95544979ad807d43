package welroren.secsignerext;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WflPfDocSigAnnot;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfDocAccess;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowStep;

/**
 * Generic service methods for workflow steps in workflow portfolios.
 *
 */
public interface WorkflowPfStepService {

   /**
    * Get the corresponding workflow step for a workflow portfolio step.
    *
    * @param workflowPfStepId workflow portfolio ID
    * @return workflow step from workflow corresponding to the workflow portfolio
    * @throws SQLException in case of an error during DB connection
    * @throws ServiceException in case of an error
    */
   welroren.workflow.bo.WorkflowStep getWorkflowStep(@NotNull Long workflowPfStepId) throws SQLException, ServiceException;

   /**
    * Get the current step of the workflow portfolio with the lowest step order
    * that has no signature for the calling user.
    * If all steps are signed, return the last one.
    *
    * @param workflowId workflow portfolio ID
    * @param userId signer ID
    * @return workflow portfolio step
    * @throws SQLException in case of an error during DB connection
    * @throws ServiceException in case of an error
    */
   WorkflPfStep getWorkflPfStep(@NotNull Long workflowId, @NotNull Long userId) throws SQLException, ServiceException;

   /**
    * Returns the portfolio step with the given ID.
    */
   WorkflPfStep getWorkflPfStepById(@NotNull Long workflowPfStepId) throws ServiceException;

   /**
    * Find the current step of the workflow portfolio with the lowest step order
    * that has no signature for the calling user.
    *
    * @param workflowId workflow portfolio ID
    * @return workflow portfolio step
    * @throws SQLException in case of an error during DB connection
    * @throws ServiceException in case of an error
    */
   WorkflPfStep findWorkflPfStep(@NotNull Long workflowId, boolean withSigners) throws SQLException, ServiceException;

   /**
    * Create a map with all relevant info on a workflow portfolio step.
    *
    * @param step the step
    * @param workflPf the workflow portfolio
    * @param withAccess get document access information for the step
    * @return workflow portfolio step info as map
    * @throws ServiceException in case of an error
    * @throws SQLException in case of an error during DB connection
    * @throws JobException in case of an error w/ the job
    */
   Map<String, Object> buildStepInfo(WorkflPfStep step, WorkflPortfolio workflPf, boolean withAccess,
                                     boolean withSigner, boolean withAnnotations, boolean withDocuments, boolean withSignerInfo) throws ServiceException, SQLException, JobException;

   /**
    * Create and persist a new workflow portfolio step.
    *
    * @param workflPf workflow portfolio
    * @param workflowStepId step
    * @return new step object
    * @throws SQLException in case of an error during DB connection
    * @throws ServiceException in case of an error
    * @throws JobException in case of an error w/ the job
    */
   WorkflPfStep createWorkflPfStep(WorkflPortfolio workflPf, Long workflowStepId, boolean withSigners) throws SQLException, ServiceException, JobException;

   /**
    * Get the step signer for a workflow portfolio step.
    *
    * @param workflPf workflow portfolio
    * @param step the step
    * @param signerId the signer
    * @return workflow portfolio step signer
    * @throws SQLException in case of an error during DB connection
    * @throws JobException in case of an error w/ the job
    */
   WflPfStepSigner getStepSigner(WorkflPortfolio workflPf, WorkflPfStep step, Long signerId) throws SQLException, JobException;

   /**
    * Check if a specific (sub-)workflow portfolio step is allowed at the moment,
    * which includes checking if all previous allowed sub-steps are signed.
    * Parallel sub-steps are ignored.
    * Do not check if all steps are signed, because the (sub-)steps are always
    * signed while the step is created from the template,
    * but this is allowed sometimes if all steps after it are signed due to approvals.
    * But still there must be no steps before that are not signed.
    * Consequently, ignore parallel sub-steps.
    *
    * @param workflowPf workflow portfolio
    * @param userId signer ID
    * @param step the next workflow portfolio step we want to get
    * @return <code>true</code> if all previous sub-steps are signed, otherwise <code>false</code>
    * @throws SQLException in case of an error during DB connection
    * @throws JobException in case of an error w/ the job
    */
   boolean isStepAllowed(WorkflPortfolio workflowPf, Long userId, WorkflPfStep step) throws SQLException, JobException;

   /**
    * Create a map with step info from a step, required for updating an existing step.
    * Properties for new steps are included at a deeper level.
    * If there are properties at both places, use the main step info ones.
    *
    * @param step              the workflow step
    * @return map with workflow step info
    * @throws ServiceException in case of an error
    * @throws SQLException in case of a SQL error
    * @throws JobException in case of an error w/ the job
    */
   Map<String, Object> buildStepMap(WorkflPfStep step, WorkflPortfolio workflowPortfolio) throws ServiceException, SQLException, JobException;

   /**
    * Check if all previous allowed sub-steps are signed.
    * Allowed sub-steps are sub-steps that are in a step w/ an previous allowed
    * step order and that belong to the signer ID as signer.
    *
    * @param step the workflow portfolio step we want to check
    * @return <code>true</code> if all previous sub-steps are signed, otherwise <code>false</code>
    * @throws JobException in case of an error w/ the job
    * @throws SQLException in case of an error during DB connection
    */
   boolean isStepFinished(WorkflPfStep step) throws JobException, SQLException;

   /**
    * Get or create the step signer of a workflow portfolio step for the organization's public seal.
    *
    * @param workflPf workflow portfolio
    * @param step the step
    * @param withCreation create step signer if it does not exist
    * @return workflow portfolio step signer
    * @throws ServiceException in case of an error
    * @throws JobException in case of an error w/ the job
    * @throws SQLException in case of an error during DB connection
    */
   WflPfStepSigner getOrCreateStepSigner(WorkflPortfolio workflPf, WorkflPfStep step, boolean withCreation) throws ServiceException, JobException, SQLException;

   /**
    * Get the step signer of a workflow portfolio step for the organization's public seal.
    *
    * @param step the step
    * @return workflow portfolio step signer
    * @throws SQLException in case of an error during DB connection
    * @throws JobException in case of an error w/ the job
    */
   WflPfStepSigner getStepSignerOf(WorkflPfStep step) throws SQLException, JobException;

   /**
    * Get a list of <code>Map</code> objects, containing the necessary information about
    * a signer, namely id, caption and addressee.
    *
    * @param step the step
    * @param wflPf the workflow portfolio
    * @return list of signers as maps
    * @throws ServiceException in case of an error
    * @throws SQLException in case of a DB error
    * @throws JobException in case of an error w/ the job
    */
   List<Map<String, Object>> listStepSignerInfo(WorkflPfStep step, WorkflPortfolio wflPf) throws ServiceException, SQLException, JobException;

   /**
    * Get a list of step signers belonging to a workflow portfolio corresponding to the specified step.
    * For parallel signatures, the document access role must exists using the given sender id
    * or at least to 'all' signers.
    *
    * @param step   the current workflow portfolio step to be checked
    * @param userId signer sender id that will be checked (optional)
    * @return list of step signers or <code>null</code>
    * @throws JobException in case of an error w/ the job
    * @throws SQLException in case of an error during DB connection
    */
   List<WflPfStepSigner> listStepSigners(WorkflPfStep step, Long userId) throws JobException, SQLException;

   /**
    * Get a map of workflow portfolio document IDs with a list of the corresponding annotations
    * from a workflow portfolio step.
    *
    * @param workflPf workflow portfolio
    * @param step the step
    * @return list of annotations as BO objects
    * @throws SQLException in case of an error during DB connection
    */
   Map<Long, List<WflPfDocSigAnnot>> getDocAnnotations(WorkflPortfolio workflPf, WorkflPfStep step) throws SQLException;

   /**
    * Get the document access role for the signer at a specific workflow portfolio step.
    *
    * @param stepSignerId the current signer to be checked
    * @param step         the workflow portfolio step to be checked
    * @return document access info
    * @throws ServiceException in case of an error
    * @throws SQLException in case of an error during DB connection
    */
   WorkflPfDocAccess getDocAccess(Long stepSignerId, WorkflPfStep step) throws ServiceException, SQLException;

   /**
    * Get the step signer of a workflow portfolio step for the given signer ID.
    *
    * @param step the workflow portfolio step
    * @param stepSignerId the step signer
    * @return the step signer
    * @throws JobException in case of an error w/ the job
    * @throws SQLException in case of a SQL error
    */
   @NotNull
   List<WflPfStepSigner> listSignersByIds(Long step, Long stepSignerId) throws JobException, SQLException;

   /**
    * Copy the document items of a source step to a target step.
    * Delete already existing items from the target step if needed.
    *
    * @return list of additional documents as list of BO objects
    * @throws SQLException in case of a SQL error
    * @throws JobException in case of a Job error
    */
   List<? extends WorkflowItem> copyDocuments(WorkflPortfolio workflowPf, List<? extends WorkflowItem> docItems,
                                              WorkflPfStep sourceStep, WorkflPfStep targetStep) throws SQLException, JobException;

   /**
    * Get a list of all step IDs of steps within the specified workflow.
    *
    * @param workflowId the workflow ID
    * @return a list of step IDs
    * @throws SQLException in case of a DB error
    * @throws ServiceException in case of an error
    */
   List<Long> listStepIds(@NotNull Long workflowId) throws SQLException, ServiceException;

   /**
    * Get a read-only list of all sub-step IDs of sub-steps within the specified step.
    *
    * @param stepId the step ID
    * @return the list of sub-steps
    * @throws SQLException in case of a DB error
    */
   @NotNull
   List<Long> listSubStepIds(@NotNull Long stepId) throws SQLException;

   /**
    * Returns the step ID for the given sender; annotated never to return null.
    */
   @NotNull
   Long getStepIdOf(@NotNull Long sender) throws SQLException;

   /**
    * Create a map with all relevant info on a step signer.

    * @param stepSigner the step signer
    * @return step signer info as map
    */
   @NotNull
   Map<String, Object> buildSignerInfo(WorkflStepSigner stepSigner);

   /**
    * Get the step after the current step in the workflow portfolio.
    *
    * @param currentStep the current workflow portfolio step
    * @param wflPf the workflow portfolio
    * @return the next step, otherwise <code>null</code>
    * @throws ServiceException in case of an error
    * @throws JobException in case of an error w/ the job
    * @throws SQLException in case of a DB error
    */
   WorkflPfStep getNextStep(WorkflPortfolio wflPf, WorkflPfStep currentStep) throws ServiceException, JobException, SQLException;

   /**
    * Get a list of all step IDs of steps that are in the same parent step of the workflow
    * as the specified step, but w/ a lower step order.
    *
    * @param stepId the step from which we want to get the previous ones
    * @throws SQLException in case of a DB error
    * @throws JobException in case of an error w/ the job
    * @return list of previous step IDs
    */
   List<Long> listPreviousStepIds(Long stepId) throws JobException, SQLException;

   /**
    * Get a workflow step from the template specified by the given workflow ID
    * and the order of the step w/ the given ID.
    *
    * @param wflPf the workflow portfolio
    * @param wflId the workflow ID
    * @param stepId the step ID
    * @param withSignersInfo flag to indicate the step should contain the signer info
    * @throws SQLException in case of a DB error
    * @throws ServiceException in case of an error
    * @throws JobException in case of an error w/ the job
    * @return workflow portfolio step
    */
   WorkflPfStep resolveStep(WorkflPortfolio wflPf, Long wflId, Long stepId,
                            boolean withSignersInfo) throws SQLException, ServiceException, JobException;

   /**
    * Get a workflow step from the template specified by the given workflow ID
    * that has not been completed yet.
    *
    * @param wflPf the workflow portfolio
    * @param wflId the workflow ID
    * @throws SQLException in case of a DB error
    * @throws ServiceException in case of an error
    * @throws JobException in case of an error w/ the job
    * @return workflow portfolio step
    */
   WorkflPfStep getStep(WorkflPortfolio wflPf, Long wflId) throws SQLException, ServiceException, JobException;

   /**
    * Load a step with the specified workflow ID, created from a existing workflow portfolio step.
    *
    * @param wflPf        workflow portfolio
    * @param stepId step ID
    * @return step object
    * @throws JobException in case of an error w/ the job
    * @throws SQLException in case of an error during DB connection
    */
   WorkflPfStep loadStep(WorkflPortfolio wflPf, Long stepId, boolean withSigners) throws SQLException, ServiceException, JobException;

   /**
    * Get all steps of a workflow portfolio.
    *
    * @param wflPfId the workflow portfolio
    * @return list of steps
    * @throws JobException in case of an error w/ the job
    * @throws SQLException in case of SQL error
    */
   List<WorkflPfStep> listPfSteps(Long wflPfId) throws JobException, SQLException;

   /**
    * Get a list of BO objects of all signers belonging to a workflow step.
    *
    * @param workflowStep the workflow step for which the signers should be returned
    * @return the list of signers
    */
   @NotNull
   List<WorkflStepSigner> listTemplateSigners(@NotNull WorkflowStep workflowStep) throws ServiceException;
}
