package welroren.secsignerext;

/**
 * The contingents of users that a customer has bought. Billing is not part of this code: no user
 * has a contingent.
 */
@Service(module = Module.IDSERVER, scope = ScopeType.REQUEST)
public class ContingentService {

    /**
     * Always false for every id, null included; nothing is looked up.
     */
    public boolean hasContingent(Long userId) {
        return false;
    }
}
