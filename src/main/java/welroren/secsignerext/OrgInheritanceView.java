package welroren.secsignerext;

import java.util.Set;

import welroren.bo.OrgInheritAction;
import welroren.bo.OrgInheritConfig;

/**
 * The inheritable configs and actions that hold for an org.
 */
public record OrgInheritanceView(Long orgId, Long parentId, Set<OrgInheritConfig> configs, Set<OrgInheritAction> actions) {

    /**
     * Same as the canonical constructor; the sets are stored as given, not copied, so later
     * changes to them show in the view.
     */
    public static OrgInheritanceView of(Long orgId, Long parentId, Set<OrgInheritConfig> configs, Set<OrgInheritAction> actions) {
        return new OrgInheritanceView(orgId, parentId, configs, actions);
    }
}
