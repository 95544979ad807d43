/*
 * Lists workflow managers by handing the caller's filter entity and connection straight to
 * findByPattern, passing any SQLException on.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WorkflowManager;

/**
 * The managers of the workflows (table WorkflowManager).
 */
public class WorkflowManagerBo extends BusinessLogic<WorkflowManager> {

    public List<WorkflowManager> list(WorkflowManager filter, Connection con) throws SQLException {
        return findByPattern(filter, con);
    }
}
