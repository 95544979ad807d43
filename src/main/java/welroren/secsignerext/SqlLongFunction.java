/*
 * Computes a long from a value and an entity, and may throw SQLException or JobException.
 */
package welroren.secsignerext;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface SqlLongFunction<T, P> {

  long computeLong(@NotNull T value, @NotNull P entity) throws SQLException, JobException ;

}
