/*
 * Loads workflows by a set of ids, given as one condition on an empty filter that is passed to
 * find.
 */
package welroren.secsignerext;

import java.util.List;
import java.util.Set;

import welroren.workflow.bo.Workflow;

/**
 * The workflows, on the request's connection.
 */
@Service(module = Module.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class WorkflowDao extends BusinessLogic<Workflow> {

    public List<Workflow> findByIds(Set<Long> ids) throws DbException {
        // An empty set returns an immutable empty list and never reaches find.
        if (ids.isEmpty()) return List.of();
        Workflow filter = new Workflow();
        try {
            filter.addCondition("id", 12, ids);
        } catch (ScheduleException e) {
            throw new DbException(e.getMessage(), e);
        }
        return find(filter);
    }
}
