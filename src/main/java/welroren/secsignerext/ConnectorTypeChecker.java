package welroren.secsignerext;

/**
 * Tells the kinds of directory connectors apart (3 and 14 are the LDAP connectors that users are
 * searched in).
 */
@Service(module = Module.IDSERVER, scope = ScopeType.STATELESS)
public class ConnectorTypeChecker {

    public boolean isType(Integer connectorType, int type) {
        // A null type never matches. The null check comes before the unboxing, so the comparison
        // cannot throw.
        return connectorType != null && connectorType == type;
    }
}
