package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.Workflow;

/**
 * The workflows (table Workflow).
 */
public class WorkflowBo extends BusinessLogic<Workflow> {

    /**
     * @return the workflow, or null.
     */
    public Workflow load(Long id, Connection con) throws SQLException, JobException {
        // The lookup runs on the connection passed in, not on one of its own.
        return findById(id, con);
    }
}
