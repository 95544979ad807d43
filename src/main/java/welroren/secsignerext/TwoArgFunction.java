/*
 * Generic interface with two type parameters and no methods.
 */
package welroren.secsignerext;

public interface TwoArgFunction<T, P> {

}
