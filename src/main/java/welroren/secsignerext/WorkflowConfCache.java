package welroren.secsignerext;

import welroren.workflow.bo.WorkflowConf;

/**
 * The workflow configs of the orgs, read through the request's workflow config service (which
 * keeps them in the org cache).
 */
public class WorkflowConfCache {

    private final ServerContext context;

    public WorkflowConfCache(ServerContext context) {
        this.context = context;
    }

    /**
     * @return the workflow config of the org, with its named settings.
     */
    public WorkflowConf get(Long orgId) throws ServiceException {
        try {
            // The service is fetched from the context on every call; a DependencyException is
            // wrapped, so callers see only ServiceException.
            return context.getService(WorkflowConfigServiceImpl.class).getConfig(orgId);
        } catch (DependencyException e) {
            throw new ServiceException("Cannot read the workflow config of org " + orgId + ": " + e.getMessage(), e);
        }
    }
}
