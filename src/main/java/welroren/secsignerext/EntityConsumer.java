/*
 * Callback that takes a value together with a business entity and returns nothing.
 */
package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface EntityConsumer<T, P extends BusinessObject> {
  void accept(@NotNull T value, @NotNull P entity);
}
