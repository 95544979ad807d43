/*
 * Function that reduces a value of type T to a primitive long.
 */
package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface OrgConfigUpdater<T> {
  long extractLong(@NotNull T value);
}
