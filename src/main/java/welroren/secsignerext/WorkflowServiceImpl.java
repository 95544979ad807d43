/*
 * Looks up workflows and copies a workflow's managers onto a workflow portfolio. getWorkflow
 * serves one workflow at a time from a cache keyed by workflow ID and loads it from the database
 * on a miss, checking the caller's organization against the workflow's on both paths. getWorkflows
 * reads a set of IDs in one DAO call. copyWorkflowManagers merges the stored managers with the
 * passed ones, drops duplicates, and inserts each as a portfolio manager through the injected
 * connection.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflPfManager;
import welroren.workflow.bo.Workflow;
import welroren.workflow.bo.WorkflowManager;

/**
 * Service methods for workflows.
 *
 */
@Service(
   module = Module.SIGNATURE_PORTAL,
   scope = ScopeType.REQUEST
)
public class WorkflowServiceImpl implements WorkflowService {

   @Inject
   private Connection connection;

   @Inject
   private WorkflowDao workflowDao;

   @Override
   public void copyWorkflowManagers(Long workflowId, Long workflowPfId, List<WorkflowManager> workflowManagers) throws SQLException, ServiceException {
      // copy workflow managers to workflow portfolio manager
      WorkflowManager filter = new WorkflowManager();
      filter.setWorkflowId(workflowId);

      // get all workflow managers for the workflow
      List<WorkflowManager> allWorkflowManagers = new ArrayList<>(DaoFactory.get(WorkflowManagerBo.class).list(filter, this.connection));
      // Passed managers are appended after the stored ones; when none are stored, the passed list
      // is used directly in place of the copy and is only read from then on.
      if (CollectionUtil.isNotEmpty(workflowManagers)) {
         // if the workflow has no managers, use the given ones
         if (allWorkflowManagers.isEmpty()) {
            allWorkflowManagers = workflowManagers;
         } else {
            allWorkflowManagers.addAll(workflowManagers);
         }
      }

      // copy workflow managers to workflow portfolio managers
      if (CollectionUtil.isNotEmpty(allWorkflowManagers)) {
         // Duplicates are removed by WorkflowManager equality, so stored [A, B] plus passed [B, C]
         // yields [A, B, C] when both B objects are equal.
         List<WorkflowManager> distinctWorkflowManagers = allWorkflowManagers.stream()
            .distinct()
            .collect(Collectors.toList());
         for (WorkflowManager workflowManager : distinctWorkflowManagers) {
            WorkflPfManager workflPfManager = new WorkflPfManager();
            BeanCopier.copy(workflowManager, workflPfManager);
            // The portfolio ID is set after the bean copy so the copy cannot overwrite it.
            workflPfManager.setWorkflPfId(workflowPfId);
            try {
               DaoFactory.get(WorkflPfManagerDao.class).insert(workflPfManager, this.connection);
            } catch (ScheduleException | JobException | SQLException e) {
               // The first failing insert ends the loop, and its cause is wrapped in the
               // ServiceException.
               throw new ServiceException("Cannot copy workflow manager to portfolio manager", e);
            }
         }
      }
   }

   @Override
   public Workflow getWorkflow(Long workflowId, Long orgId) throws SQLException, ServiceException {
      if (workflowId == null) {
         // A null ID is rejected with status 400 before the cache is touched.
         throw new ServiceException("Cannot get workflow. Workflow ID is null.", 400);
      } else {
         // try to get the workflow from cache
         Cache workflowCache = CacheRegistry.getInstance().getCache(this.getClass(), Long.class, Workflow.class);
         if (workflowCache.get(workflowId) != null) {
            Workflow cachedWorkflow = (Workflow) workflowCache.get(workflowId);
            // A cached workflow still goes through the organization check, so a hit never skips
            // it.
            if (!AccessChecker.hasAccess(cachedWorkflow.getOrgId(), orgId)) {
               throw new ServiceException("Cannot get workflow template with ID '" + workflowId + ".", 403);
            }
            return cachedWorkflow;
         } else {
            Workflow workflow;
            try {
               workflow = DaoFactory.get(WorkflowBo.class).load(workflowId, this.connection);
            } catch (JobException e) {
               throw new ServiceException("Did not find workflow/workflow template with ID '" + workflowId + "': " + e.getMessage(), e);
            }

            if (workflow == null) {
               // A missing row gives a ServiceException without a status code, unlike the 400 and
               // 403 cases.
               throw new ServiceException("Did not find workflow/workflow template with ID '" + workflowId + "'.");
            } else if (!AccessChecker.hasAccess(workflow.getOrgId(), orgId)) {
               throw new ServiceException("Cannot get workflow template with ID '" + workflowId + ".", 403);
            } else {
               // put the workflow into cache and return it
               workflowCache.put(workflowId, workflow);
               // Only workflows that pass the access check are cached, so a denied one is loaded
               // again on the next call.
               return workflow;
            }
         }
      }
   }

   @Override
   public @NotNull List<Workflow> getWorkflows(@NotNull Set<Long> workflowIds) throws ServiceException {
      Objects.requireNonNull(workflowIds, "WorkflowIds must not be null.");

      try {
         // All IDs are read in one DAO call, and a DbException is wrapped in a ServiceException.
         return this.workflowDao.findByIds(workflowIds);
      } catch (DbException e) {
         throw new ServiceException("Could not read Workflows with the specified IDs from the database: " + e.getMessage(), e);
      }
   }
}
