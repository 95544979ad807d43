package welroren.secsignerext;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotations indicates which implementation of the annotated target should be used.
 * 
 */
@Target(value={ElementType.TYPE, ElementType.CONSTRUCTOR})
@Retention(value=RetentionPolicy.RUNTIME)
@Documented
public @interface Implementation {

	/**
	 * The class of the implementation.
	 * 
	 * @return {@link OrgInheritanceService} by default
	 */
	Class<?> implementation() default OrgInheritanceService.class;

}
