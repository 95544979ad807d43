/*
 * Declares an interface with no methods, implemented by DefaultSecSignExtension.
 */
package welroren.secsignerext;

public interface SecSignExtension {
}
