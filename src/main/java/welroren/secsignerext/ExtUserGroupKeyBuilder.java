package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.ExtUserGroup;

/**
 * The groups of outside directories that the orgs have taken over (table ExtUserGroup).
 */
public class ExtUserGroupKeyBuilder extends BeanCopier<ExtUserGroup> {

    public ExtUserGroupKeyBuilder(ServerContext context, RepositoryAccess repository) {
        super(context, repository);
    }

    @Override
    protected ExtUserGroup newEntity() {
        return new ExtUserGroup();
    }

    /**
     * Passes the filter straight to findByPattern, with no checks of its own.
     */
    public List<ExtUserGroup> search(ExtUserGroup filter, Connection con) throws SQLException {
        return findByPattern(filter, con);
    }
}
