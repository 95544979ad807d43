package welroren.secsignerext;

import java.sql.SQLException;
import java.util.List;

import welroren.secpki.bo.SoftSignUnit;

/**
 * The soft sign units as the provisioning of user certificates asks for them.
 */
@Service(module = Module.IDSERVER, scope = ScopeType.REQUEST)
public class SignUnitRepository extends SoftSignUnitRepository {

    @Inject
    private java.sql.Connection connection;

    /**
     * @return the sign unit of the id in the server's org, or null.
     */
    public SoftSignUnit find(Long signUnitId, Long serverId) throws JobException, SQLException {
        SoftSignUnit unit = findById(signUnitId, connection);
        // A unit of another org is returned as null, as is a missing one; a null serverId throws
        // once a unit is found.
        return unit != null && serverId.equals(unit.getOrgId()) ? unit : null;
    }

    /**
     * @return the sign units of the user on the server.
     */
    public List<SoftSignUnit> findSuitable(Long userId, Long serverId, Boolean growActiveRoot)
            throws JobException, SQLException, ServiceException {
        // The pattern matches on org and user only.
        SoftSignUnit pattern = new SoftSignUnit();
        pattern.setOrgId(serverId);
        pattern.setUserId(userId);
        return findByPattern(pattern, connection);
    }
}
