/*
 * Loads the signers of one portfolio step: findByStep sets the portfolio id and the step id on a
 * new pattern entity and passes it, with the caller's connection, to findByPattern.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WflPfStepSigner;

/**
 * The signers of the steps of the workflow portfolios (table WflPfStepSigner).
 */
public class WflPfStepSignerDao extends BusinessLogic<WflPfStepSigner> {

    /**
     * The body is empty, so neither argument is kept.
     */
    public WflPfStepSignerDao(ServerContext context, RepositoryAccess repository) {
    }

    public List<WflPfStepSigner> findByStep(Long workflPfId, Long workflPfStepId, Connection con) throws SQLException, JobException {
        WflPfStepSigner pattern = new WflPfStepSigner();
        pattern.setWorkflPfId(workflPfId);
        pattern.setWorkflPfStepId(workflPfStepId);
        return findByPattern(pattern, con);
    }
}
