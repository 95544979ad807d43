package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

/**
 * This interface represents a simple functional interface to convert something into a
 * Java 'long' value.
 *
 */
@FunctionalInterface
public interface LongExtractor<T> {

	/**
	 * Must return a long for a non-null instance.
	 */
	public long extractLong(@NotNull T inst);

}
