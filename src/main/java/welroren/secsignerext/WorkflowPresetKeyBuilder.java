/*
 * Creates and reaches the workflow preset copier: the constructor passes its arguments up to
 * BeanCopier, getInstance fetches the instance from DaoFactory, and newEntity supplies a blank
 * WorkflowPreset.
 */
package welroren.secsignerext;

import welroren.workflow.bo.WorkflowPreset;

/**
 * The workflow presets of the orgs (table WorkflowPreset).
 */
public class WorkflowPresetKeyBuilder extends BeanCopier<WorkflowPreset> {

    public WorkflowPresetKeyBuilder(ServerContext context, RepositoryAccess repository) {
        super(context, repository);
    }

    public static WorkflowPresetKeyBuilder getInstance() {
        return DaoFactory.get(WorkflowPresetKeyBuilder.class);
    }

    @Override
    protected WorkflowPreset newEntity() {
        return new WorkflowPreset();
    }
}
