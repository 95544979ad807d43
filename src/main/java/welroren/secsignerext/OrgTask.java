package welroren.secsignerext;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

/**
 * A change of an org's config that may fail in the database.
 *
 * @param <T> the org holder.
 */
@FunctionalInterface
public interface OrgTask<T> {

    /**
     * @return the number of rows changed.
     */
    long run(@NotNull T org) throws SQLException;
}
