package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.secpki.bo.RemoteSigProv;

/**
 * Finds the remote signature providers of an org in the request's database.
 */
@Service(module = Module.IDSERVER, scope = ScopeType.REQUEST)
public class SignatureProviderDao {

    /**
     * The connection is injected for each request, matching the request scope of this service.
     */
    @Inject
    private Connection connection;

    /**
     * @return the org's providers of the kind that are active (or inactive, as asked).
     */
    public List<RemoteSigProv> findProviders(int kind, boolean active, Long orgId) throws SQLException, JobException, ServiceException {
        RemoteSigProv pattern = new RemoteSigProv();
        // The int kind is widened to long to fit the pattern field.
        pattern.setKind((long) kind);
        pattern.setActive(active);
        pattern.setOrgId(orgId);
        // Only providers matching all three fields (kind, active flag and org) are returned.
        return BusinessLogicFactory.<RemoteSigProvRepository>get(RemoteSigProv.class).findByPattern(pattern, connection);
    }
}
