package welroren.secsignerext;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marker annotation for classes that should be managed (resolved by dependency injection).
 *
 */
@Target(value={ElementType.TYPE})
@Retention(value=RetentionPolicy.RUNTIME)
public @interface Service {

	/**
	 * Marks the service to be a part of the specified module.
	 * 
	 * @return the module.
	 */
	Module module();

	/**
	 * Marks the service as being scoped to the specified scope.
	 * 
	 * @return the scope.
	 */
	ScopeType scope();

}
