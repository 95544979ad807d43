/*
 * Registers an empty SecSignExtension implementation as a request-scoped service of the IDSERVER
 * module.
 */
package welroren.secsignerext;

@Service(module = Module.IDSERVER, scope = ScopeType.REQUEST)
public class DefaultSecSignExtension implements SecSignExtension {
}
