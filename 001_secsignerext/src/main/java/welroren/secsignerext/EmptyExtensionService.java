package welroren.secsignerext;

/**
 * Request scoped component on the ID server with no members.
 */
@ServerComponent(server = Module.IDSERVER, scope = ScopeType.REQUEST)
public class EmptyExtensionService {
}
