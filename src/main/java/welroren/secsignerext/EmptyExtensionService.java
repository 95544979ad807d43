/*
 * Declares a class with no members, registered as a request-scoped IDSERVER service.
 */
package welroren.secsignerext;

@Service(module = Module.IDSERVER, scope = ScopeType.REQUEST)
public class EmptyExtensionService {
}
