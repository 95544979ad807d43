package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WflActionOption;

/**
 * Loads the lists of a workflow.
 */
public class ListHelper {

    private static final BusinessLogic<WflActionOption> options = new BusinessLogic<>(WflActionOption.class);

    public ListHelper(ServerContext context, RepositoryAccess repository) {
    }

    /**
     * @return the list, or an empty list for null.
     */
    public static <T> List<T> normalize(List<T> list) {
        // List.of() is immutable, so the result for a null input cannot be added to.
        return list == null ? List.of() : list;
    }

    /**
     * @return the options of the workflow action of the list, the default first.
     */
    public List<WflActionOption> loadActionOptions(Long actionListId, Connection con) throws SQLException {
        WflActionOption filter = new WflActionOption();
        filter.setWorkflowActionId(actionListId);
        // The ordering goes to findByPattern as an SQL clause; rows with equal dfltAlternative
        // come in no set order.
        filter.setOrderBy("dfltAlternative DESC");
        return options.findByPattern(filter, con);
    }
}
