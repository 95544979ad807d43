/*
 * Tests the workflow action option service and the workflow service against one in-memory H2
 * database that setUp seeds once for the whole class. Each test gets its service through
 * service(), which takes a pooled connection, opens a request-scoped registry on the shared
 * ServerContext with a login session and then resolves the type. endRequest closes that registry
 * and returns the connection after each test. The tests rely on the seeded rows: action 1 has one
 * option, actions 2 and 3 have two each, and workflows 1 and 2 have managers 10 and 11, and 12.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.mobile.bo.SecSignID;
import welroren.workflow.bo.WflActionOption;
import welroren.workflow.bo.Workflow;
import welroren.workflow.bo.WorkflowManager;

/**
 * The workflow services, resolved through the hub for a request.
 */
class WorkflowServicesTest {

    /**
     * Pool over a named in-memory database; DB_CLOSE_DELAY=-1 keeps its contents after the seeding
     * connection is released, so every test sees the rows from setUp.
     */
    private static ConnectionPool db;

    private static ServerContext ctx;

    /**
     * Connection of the current test's request, set by service() and released in endRequest; the
     * copy test also reads its results through it.
     */
    private Connection con;

    @BeforeAll
    static void setUp() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("database.main.url", "jdbc:h2:mem:workflows;DB_CLOSE_DELAY=-1");
        db = ConnectionPool.open(settings, "main", "/schema.sql");
        ctx = new ServerContext(settings, Map.of("main", db));
        Connection con = db.getConnection();
        // Action 2's options have types 4 and 5 and share access type 7, while action 3's options
        // share type 2 but have access types 6 and 5. The asserts below expect the workflows to
        // get ids 1 and 2 in insert order.
        con.createStatement().execute("INSERT INTO WflActionOption (workflowActionId, actionTypeId, accessTypeId, sigApprovalTypeId, dfltAlternative) VALUES"
                + " (1, 3, 7, 9, 0), (2, 4, 7, 9, 0), (2, 5, 7, 8, 1), (3, 2, 6, 9, 0), (3, 2, 5, 9, 1);"
                + "INSERT INTO Workflow (orgId) VALUES (1), (2);"
                + "INSERT INTO WorkflowManager (workflowId, userIdId) VALUES (1, 10), (1, 11), (2, 12)");
        db.release(con);
    }

    private <T> T service(Class<T> type) throws Exception {
        con = db.getConnection();
        // The registry must be opened before getService, because the services are resolved within
        // this request scope.
        ctx.initRequestScopedDependencyRegistry(con, new LoginSession(new SecSignID()));
        return ctx.getService(type);
    }

    @AfterEach
    void endRequest() {
        ctx.closeRequestScopedDependencyRegistry();
        // con is still null when a test ends before calling service(), so the guard skips the
        // release.
        if (con != null) db.release(con);
    }

    @Test
    void anActionMustHaveExactlyOneOptionForItsSingleTypes() throws Exception {
        WorkflowActionOptionService options = service(WorkflowActionOptionService.class);
        assertEquals(3L, options.getActionTypeId(1L));
        // The test expects the options of action 2 in the order type 5, then type 4.
        assertEquals(List.of(5L, 4L), options.getActionOptions(2L).stream().map(WflActionOption::getActionTypeId).collect(Collectors.toList()));
        assertEquals(7L, options.getAccessTypeId(2L));
        // getActionTypeId on action 2 throws because its two options differ in type (4 and 5).
        // getAccessTypeId passes on action 2 because both options carry access 7, and it throws on
        // action 3, whose options carry 6 and 5.
        assertThrows(IllegalAccessError.class, () -> options.getActionTypeId(2L));
        assertThrows(IllegalAccessError.class, () -> options.getAccessTypeId(3L));
        assertTrue(options.hasMultipleActionOptions(2L));
        assertFalse(options.hasMultipleActionOptions(1L));
        // Action 4 has no options, and the test expects an error rather than false.
        assertThrows(IllegalAccessError.class, () -> options.hasMultipleActionOptions(4L));
    }

    @Test
    void workflowsAreOnlyGivenToTheirOrgAndTheirManagersCopiedOnce() throws Exception {
        WorkflowService workflows = service(WorkflowServiceImpl.class);
        assertEquals(1L, workflows.getWorkflow(1L, 1L).getOrgId());
        // Workflow 1 belongs to org 1, so a request for it from org 2 gets 403. A null workflow id
        // gets 400, and the unseeded id 9 still throws.
        assertEquals(403, assertThrows(ServiceException.class, () -> workflows.getWorkflow(1L, 2L)).getStatus());
        assertEquals(400, assertThrows(ServiceException.class, () -> workflows.getWorkflow(null, 1L)).getStatus());
        assertThrows(ServiceException.class, () -> workflows.getWorkflow(9L, 1L));
        // The unknown id 9 is left out of the result instead of failing the call, and the two
        // found workflows come back in id order.
        assertEquals(List.of(1L, 2L), workflows.getWorkflows(Set.of(1L, 2L, 9L)).stream().map(Workflow::getId).collect(Collectors.toList()));
        WorkflowManager ofWorkflow2 = new WorkflowManager();
        ofWorkflow2.setWorkflowId(2L);
        // Because the second list comes from an empty pattern, given can hold user 12 more than
        // once.
        List<WorkflowManager> given = DaoFactory.get(WorkflowManagerBo.class).list(ofWorkflow2, con);
        given.addAll(DaoFactory.get(WorkflowManagerBo.class).list(new WorkflowManager(), con));
        workflows.copyWorkflowManagers(1L, 5L, given);
        // The rows are sorted by user so they can be matched against 10, 11 and 12 in turn. The
        // final rs.next() check rules out a duplicate or extra copy.
        ResultSet rs = con.createStatement().executeQuery("SELECT userIdId FROM WorkflPfManager WHERE workflPfId = 5 ORDER BY userIdId");
        for (long userIdId : new long[] {10, 11, 12}) {
            assertTrue(rs.next());
            assertEquals(userIdId, rs.getLong(1));
        }
        assertFalse(rs.next());
    }
}
